/*
 * Builds a SMIL presentation document for a list of MMS parts. A first pass checks whether any
 * part is text, to choose the layout. With text, the Image region fills the top 70% and the Text
 * region scrolls in the bottom 30%; without text, the Image region fills the whole screen. Each
 * part then becomes its own 10-second par slide, which points to the part through its content
 * location.
 */
package com.evmelia.ironicons;

import com.google.android.mms.pdu.PduPart;

import java.util.List;

class SmilGenerator {
	static String generateSMILFile(List<PduPart> parts) {
		boolean hasText = false;
		// The loop stops at the first text part, since one is enough to choose the split layout.
		for (PduPart part : parts) {
			if (ContentType.isTextType(new String(part.getContentType()))) {
				hasText = true;
				break;
			}
		}

		StringBuilder smil = new StringBuilder();
		smil.append("<smil>");
		smil.append("<head>");
		smil.append("<layout><root-layout width=\"100%\" height=\"100%\"/>");

		if (hasText) {
			smil.append("<region id=\"Text\" top=\"70%\" left=\"0%\" height=\"30%\" width=\"100%\" fit=\"scroll\"/>");
			smil.append("<region id=\"Image\" top=\"0%\" left=\"0%\" height=\"70%\" width=\"100%\" fit=\"meet\"/>");
		} else {
			smil.append("<region id=\"Image\" top=\"0%\" left=\"0%\" height=\"100%\" width=\"100%\" fit=\"meet\"/>");
		}

		smil.append("</layout>");
		smil.append("</head>");
		smil.append("<body>");

		// A part of an unknown type still gets an empty par. Audio has no region, and video and
		// vCards share the Image region.
		for (PduPart part : parts) {
			smil.append("<par dur=\"10000ms\">");
			String contentType = new String(part.getContentType());
			if (ContentType.isTextType(contentType)) {
				// Each src is the content location bytes turned into a String with the platform's
				// default charset.
				smil.append("<text src=\"").append(new String(part.getContentLocation())).append("\" region=\"Text\"/>");
			} else if (ContentType.isImageType(contentType)) {
				smil.append("<img src=\"").append(new String(part.getContentLocation())).append("\" region=\"Image\"/>");
			} else if (ContentType.isVideoType(contentType)) {
				smil.append("<video src=\"").append(new String(part.getContentLocation())).append("\" region=\"Image\"/>");
			} else if (ContentType.isAudioType(contentType)) {
				smil.append("<audio src=\"").append(new String(part.getContentLocation())).append("\"/>");
			} else if (ContentType.isVcard(contentType)) {
				smil.append("<ref src=\"").append(new String(part.getContentLocation())).append("\" region=\"Image\"/>");
			}

			smil.append("</par>");
		}

		smil.append("</body>");
		smil.append("</smil>");

		return smil.toString();
	}
}
