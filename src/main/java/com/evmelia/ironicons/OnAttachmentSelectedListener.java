package com.evmelia.ironicons;

import android.view.View;

import java.util.ArrayList;

/**
 * Interface for receiving notifications when a user selects an
 * {@link Attachment}.
 */
interface OnAttachmentSelectedListener {
    /**
     * Method callback which gets fired when an {@link Attachment} is selected.
     *
     * @param attachment The attachment selected.
     * @param view       The view which was clicked for the Attachment.
     */
    void onAttachmentSelected(Attachment attachment, View view);

    /**
     * Method callback which gets fired when an {@link AttachmentList} is
     * selected.
     *
     * @param attachments The {@link AttachmentList} which is selected.
     * @param viewList    The views which were clicked for the AttachmentList.
     */
    void onAttachmentsSelected(AttachmentList attachments, ArrayList<View>
            viewList);

    /**
     * Method callback that gets fired when a map is selected.
     *
     * @param googleMapsValues The values of the map to show.
     */
    void onMapSelected(String googleMapsValues);

    /**
     * Method callback which gets fired when an {@link Attachment} is attempted
     * to be sent.
     *
     * @param attachment The {@link Attachment} that is attempted to be sent.
     */
    void onSendAttachment(Attachment attachment);

    /**
     * No-op implementation of OnAttachmentSelectedListener
     */
    class SimpleAttachmentSelectedListener implements
            OnAttachmentSelectedListener {
        /**
         * Each callback is empty, so subclasses override only the events they handle and the rest
         * are ignored.
         */
        @Override
        public void onAttachmentSelected(Attachment attachment, View selectedView) {}

        @Override
        public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> viewList) {}

        /**
         * The map value is passed through as given; nothing here parses or checks it.
         */
        @Override
        public void onMapSelected(String googleMapsValues) {}

        @Override
        public void onSendAttachment(Attachment attachment) {}
    }
}
