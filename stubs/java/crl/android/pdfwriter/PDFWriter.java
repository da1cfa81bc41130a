/*
 * Stand-in for the PDF writer library (crl.android.pdfwriter), which no registry here serves. It
 * writes a real PDF 1.4 document: one page per newPage, each image drawn at x,y at its pixel size.
 * asString() gives the file as ISO-8859-1 text, one character a byte.
 */
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps each page's drawing commands and deflated images in memory and numbers the PDF objects
 * only in asString: the catalog, page tree and font come first, then each page's page object,
 * content stream and images. Each object's character offset goes into the cross-reference table,
 * and that offset is the byte offset because each character is one byte.
 */
public class PDFWriter {
    private final int width, height;
    private String font = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>";
    private final List<Page> pages = new ArrayList<>();

    private static class Page {
        final StringBuilder content = new StringBuilder();
        final List<String> images = new ArrayList<>();
    }

    public PDFWriter(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void setFont(String subtype, String baseFont, String encoding) {
        font = "<< /Type /Font /Subtype /" + subtype + " /BaseFont /" + baseFont + " /Encoding /" + encoding + " >>";
    }

    public void newPage() {
        pages.add(new Page());
    }

    /**
     * An RGB image XObject, deflated, placed with its lower-left corner at x,y.
     */
    public void addImage(int x, int y, Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            for (int p : pixels) {
                out.write(p >> 16);
                out.write(p >> 8);
                out.write(p);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = deflated.toByteArray();
        Page page = pages.get(pages.size() - 1);
        page.images.add("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + data.length + " >>\nstream\n"
                + new String(data, StandardCharsets.ISO_8859_1) + "\nendstream");
        page.content.append("q ").append(w).append(" 0 0 ").append(h).append(' ').append(x).append(' ').append(y)
                .append(" cm /Im").append(page.images.size()).append(" Do Q\n");
    }

    public String asString() {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null); // the page tree, once the page numbers are known
        objects.add(font);
        StringBuilder kids = new StringBuilder();
        for (Page page : pages) {
            int pageNo = objects.size() + 1;
            kids.append(pageNo).append(" 0 R ");
            StringBuilder xobjects = new StringBuilder();
            for (int i = 0; i < page.images.size(); i++) {
                xobjects.append("/Im").append(i + 1).append(' ').append(pageNo + 2 + i).append(" 0 R ");
            }
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents "
                    + (pageNo + 1) + " 0 R /Resources << /Font << /F1 3 0 R >> /XObject << " + xobjects + ">> >> >>");
            objects.add("<< /Length " + page.content.length() + " >>\nstream\n" + page.content + "\nendstream");
            objects.addAll(page.images);
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }
}
