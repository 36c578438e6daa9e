/*
 * Part of the stand-in for the app's own servers (see StubServer): its certificate, and the
 * ironicons store, whose packs are the .iron files in the data folder's store/<category>/ folders.
 * Placeholder packs of solid shapes are made there at the first start.
 */
package com.evmelia.ironicons.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class StubStore {
    private static final String STORE = "https://store.example/store/";
    /** The maker's site as a link preview reads it. */
    static final String PAGE = "<!DOCTYPE html><html><head><title>Ironicons</title>"
            + "<meta property=\"og:description\" content=\"Placeholder page of the app's own site.\">"
            + "<meta property=\"og:image\" content=\"https://www.image-host.example/preview.png\">"
            + "</head><body><h1>Ironicons</h1></body></html>";

    private final Path mStore;
    /** Each pack's .iro, read once: path under store/ to {title, icon file, entry count}. */
    private final Map<String, String[]> mPacks = new TreeMap<>();
    private final Map<Integer, byte[]> mIcons = new HashMap<>();

    StubStore(Path data) throws Exception {
        mStore = data.resolve("store");
        if (!Files.isDirectory(mStore)) {
            makePacks();
        }
        File[] categories = mStore.toFile().listFiles(File::isDirectory);
        for (File category : categories == null ? new File[0] : categories) {
            File[] packs = category.listFiles((dir, name) -> name.endsWith(".iron"));
            for (File pack : packs == null ? new File[0] : packs) {
                readPack(category.getName() + "/" + pack.getName(), Files.readAllBytes(pack.toPath()));
            }
        }
    }

    /** The store's icons by codepoint, for the icon host. */
    Map<Integer, byte[]> icons() {
        return mIcons;
    }

    /**
     * store.xml, a pack (<category>/<pack>.iron) or a pack's picture (<category>/<pack>.png, its
     * category icon); null for anything else.
     */
    StubServer.Blob get(String path) throws IOException {
        if (path.equals("store.xml")) {
            return new StubServer.Blob("text/xml", catalogue().getBytes(StandardCharsets.UTF_8));
        }
        if (!path.matches("[\\w-]+/[\\w-]+\\.(iron|png)")) {
            return null;
        }
        String pack = path.replaceFirst("\\.png$", ".iron");
        if (!mPacks.containsKey(pack)) {
            return null;
        }
        byte[] zip = Files.readAllBytes(mStore.resolve(pack));
        return path.endsWith(".iron") ? new StubServer.Blob("application/ironicons_zip", zip)
                : new StubServer.Blob("image/png", entry(zip, mPacks.get(pack)[1]));
    }

    /** The catalogue FragmentStore parses: a category per folder, an item per pack. */
    private String catalogue() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ironicons_store>\n");
        String open = null;
        for (Map.Entry<String, String[]> pack : mPacks.entrySet()) {
            String category = pack.getKey().substring(0, pack.getKey().indexOf('/'));
            String url = STORE + pack.getKey();
            String icon = url.replaceFirst("\\.iron$", ".png");
            if (!category.equals(open)) {
                xml.append(open == null ? "" : "</category>\n").append("<category name=").append(attr(category))
                        .append(" icon=").append(attr(icon)).append(">\n");
                open = category;
            }
            xml.append("<item name=").append(attr(pack.getValue()[0])).append(" icon=").append(attr(icon))
                    .append(" author=\"Stub server\" website=\"https://www.vendor-site.example/\" description=")
                    .append(attr(pack.getValue()[2] + " placeholder ironicons")).append(" price=\"0\" location=")
                    .append(attr(url)).append(" vendor=\"*\"/>\n");
        }
        return xml.append(open == null ? "" : "</category>\n").append("</ironicons_store>\n").toString();
    }

    /** Reads a pack's .iro as IroniconFileParser does and keeps its icons by codepoint. */
    private void readPack(String path, byte[] zip) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        byte[] manifest = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".iro")) {
                    manifest = data;
                } else {
                    files.put(entry.getName(), data);
                }
            }
        }
        if (manifest == null) {
            return;
        }
        Element category = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(manifest)).getElementsByTagName("category").item(0);
        NodeList entries = category.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            byte[] png = files.get(entry.getTextContent());
            if (png != null) {
                mIcons.put(Integer.parseInt(entry.getAttribute("codepoint")), png);
            }
        }
        mPacks.put(path, new String[]{category.getAttribute("title"), category.getAttribute("icon"),
                String.valueOf(entries.getLength())});
    }

    /** Two categories of placeholder packs, four icons each, codepoints from U+E100 on. */
    private void makePacks() throws IOException {
        String[][] packs = {{"Shapes", "circles", "Circles"}, {"Shapes", "squares", "Squares"},
                {"Signs", "triangles", "Triangles"}};
        int[] colours = {0xFFD32F2F, 0xFF388E3C, 0xFF1976D2, 0xFFF57C00};
        for (int p = 0; p < packs.length; p++) {
            Path folder = Files.createDirectories(mStore.resolve(packs[p][0]));
            String name = packs[p][1];
            StringBuilder iro = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<custom_ironicon>\n"
                    + "<category icon=\"" + name + "_icon.png\" title=\"" + packs[p][2] + "\">\n");
            try (OutputStream file = Files.newOutputStream(folder.resolve(name + ".iron"));
                 ZipOutputStream zip = new ZipOutputStream(file)) {
                for (int i = 0; i < colours.length; i++) {
                    int codepoint = 0xE100 + p * 0x40 + i;
                    iro.append("<entry codepoint=\"").append(codepoint).append("\">").append(name).append('_')
                            .append(i).append(".png</entry>\n");
                    zip.putNextEntry(new ZipEntry(name + "_" + i + ".png"));
                    zip.write(png(p, colours[i]));
                }
                zip.putNextEntry(new ZipEntry(name + "_icon.png"));
                zip.write(png(p, 0xFF455A64));
                zip.putNextEntry(new ZipEntry(name + ".iro"));
                zip.write(iro.append("</category>\n</custom_ironicon>\n").toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** A 100x100 PNG of one solid shape (0 circle, 1 square, 2 triangle) on a clear ground. */
    static byte[] png(int shape, int argb) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        if (shape == 0) {
            g.fillOval(10, 10, 80, 80);
        } else if (shape == 1) {
            g.fillRect(15, 15, 70, 70);
        } else {
            g.fillPolygon(new int[]{50, 90, 10}, new int[]{12, 88, 88}, 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static boolean isPng(byte[] data) {
        return data.length > 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    private static byte[] entry(byte[] zip, String name) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        throw new IOException("No " + name);
    }

    private static String attr(String value) {
        return '"' + value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + '"';
    }

    /** Makes the server's key and self-signed certificate for every host, unless already made. */
    static Path ensureKeystore(Path keystore) throws IOException, InterruptedException {
        if (Files.exists(keystore)) {
            return keystore;
        }
        if (keystore.getParent() != null) {
            Files.createDirectories(keystore.getParent());
        }
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : StubServer.HOSTS) {
            san.append("dns:").append(host).append(',');
        }
        san.append("dns:localhost,ip:127.0.0.1");
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        Process process = new ProcessBuilder(keytool.canExecute() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "stub-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stub server", "-ext", san.toString(), "-storetype", "JKS",
                "-keystore", keystore.toString(), "-storepass", StubServer.PASSWORD, "-keypass", StubServer.PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.format(Locale.US, "keytool failed: %s", output));
        }
        return keystore;
    }
}
