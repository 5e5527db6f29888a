import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Detail of an image file to be stored in the Images List of Image_types.
 */
class Image {

    /**
     * Mime type for normal image.
     */
    static final String IMAGE = "image/";
    /**
     * Permitted image types and mime types
     */
    private static final String[] IMAGE_TYPES = {"png", "png",
        "jpeg", "jpeg",
        "jpg", "jpeg",
        "gif", "gif",
        "svg", "svg+xml",};

    /**
     * Construct from image source absolute path (static) or data (EPUB).
     * @param folder folder containing the image file
     * @param src String for src attribute
     * @param id String for id attribute
     */
    Image(String folder, String src, String id) {
        // data: URIs and sources of 300 or more characters are not read as files, so file stays
        // null and the image is invalid. "data:image/png;base64,AAAA" is shown as
        // "data:image/png;base64 ... ". With no comma, src stays null.
        if (src.startsWith("data:") || src.length() >= 300) {
            int i = src.indexOf(",");
            if (i >= 0) {
                this.src = src.substring(0, i) + " ... ";
            }
            valid = false;
        } else {
            file = new File(folder, src);
            setMimeType();
            this.src = src;
        }
        this.id = id;
    }

    Image(File f) {
        file = f;
        setMimeType();
    }

    /**
     * Get mime type for image file.
     */
    String getMimeType() {
        // With no recognised extension this gives "image/null".
        return IMAGE + mimeType;
    }

    /**
     * Set mime type by extension if image ends in a valid image.
     */
    private void setMimeType() {
        // IMAGE_TYPES holds pairs of extension and MIME subtype, hence the step of 2. "photo.JPG"
        // matches "jpg" ignoring case and gives "jpeg". With no dot, or with an unlisted
        // extension, mimeType stays null.
        String fn = file.getName();
        int i = fn.lastIndexOf(".");
        if (i < 0) {
            return;
        }
        // Only the text after the last dot counts: "a.b.png" gives "png".
        String extension = fn.substring(i + 1);
        for (i = 0; i < IMAGE_TYPES.length; i = i + 2) {
            if (extension.equalsIgnoreCase(IMAGE_TYPES[i])) {
                mimeType = IMAGE_TYPES[i + 1];
            }
        }
    }
    /**
     * File containing image unless data:...
     */
    private File file = null;
    private ImageReader reader = null;
    /**
     * Image_types.src String from EPUB. May be longer and include additional file paths or
     * "file://" protocol.
     */
    private String src;
    private String id;
    private String alt = "-";
    private String height = "-";
    private String width = "-";
    /**
     * Small display image in EPUB files.
     */
    private JButton thumbnail = null;
    /**
     * Becomes false if file doesn't exist or is not a valid image of recognised type.
     */
    private boolean valid = true;
    /**
     * Simple IO mime type of the file
     */
    private String mimeType = null;

    /**
     * Get path of the image source file.
     */
    String getSrc() {
        // A missing file is reported in preference to an invalid one.
        return src + (file == null || !file.exists()
                ? " (does not exist)"
                : "" + (valid ? "" : " (is not a valid image file)"));
    }

    /**
     * Get value for ID attribute.
     */
    String getID() {
        return id;
    }

    /**
     * Get file containing image.
     */
    File getFile() {
        return file;
    }

    /**
     * Set description of image.
     * @param alt
     */
    void setAlt(String alt) {
        // Null or empty values keep the "-" placeholder.
        if (alt != null && !alt.equals("")) {
            this.alt = alt;
        }
    }

    /**
     * Set clipping height.
     * @param height
     */
    void setHeight(String height) {
        if (height != null && !height.equals("")) {
            this.height = height;
        }
    }

    /**
     * Set clipping width.
     * @param width
     */
    void setWidth(String width) {
        if (width != null && !width.equals("")) {
            this.width = width;
        }
    }

    /**
     * Get image description.
     */
    String getAlt() {
        return alt;
    }

    /**
     * Get image clip height.
     */
    String getHeight() {
        return height;
    }

    /**
     * Get image clip width.
     */
    String getWidth() {
        return width;
    }

    /**
     * Check if image is valid and exists.
     */
    boolean isValid() {
        return valid;
    }

    /**
     * Get scaled thumbnail image for display.
     * @param background background colour of thumbnail button
     * @param border border for thumbnail button
     * @return thumbnail button, or null if the image is not valid or has no reader for its type
     */
    JButton getThumbnail(Color background, Border border) {
        // Built once and cached; later calls return it while the image stays valid.
        if (thumbnail == null) {
            if (!valid) {
                return null;
            }
            if (file.exists()) {
                // getReader calls next() on this iterator, so a type with no reader must be caught
                // here. This returns null without marking the image invalid.
                if (!ImageIO.getImageReadersByMIMEType(getMimeType()).hasNext()) {
                    return null; // no reader for this type, as for SVG: no thumbnail
                }
                try {
                    // 120 is the longest side of the thumbnail in pixels.
                    thumbnail = new JButton(new ImageIcon(scaledImage(120)));
                    thumbnail.setBackground(background);
                    thumbnail.setBorder(border);
                    thumbnail.setHorizontalAlignment(AbstractButton.LEFT);
                } catch (IOException e) {
                    eBKBuilder.message.error(file.getName() + " is not a valid image file", e);
                    valid = false;
                }
            } else {
                eBKBuilder.message.error("Image file " + file.getPath() + " does not exist");
                valid = false;
            }
        }
        return (valid ? thumbnail : null);
    }

    /**
     * Override equals to test for file only, not src
     * @param obj
     * @return true if source files are equal
     */
    @Override
    public boolean equals(Object obj) {
        Image img = (Image) obj;
        // Only the files are compared; src and id are ignored. An invalid image equals nothing,
        // not even itself.
        if (!valid) {
            return false;
        } else {
            return file.equals(img.file);
        }
    }

    ///////////////////////////
    // Image scaling methods //
    ///////////////////////////
    /**
     * Get image dimensions.
     * @return image dimensions
     * @throws IOException if error opening image file
     */
    Dimension getImageSize() throws IOException {
        // Both calls use the same cached reader. Closing afterwards frees the file until the next
        // call opens it again.
        double width = getReader().getWidth(0);
        double height = getReader().getHeight(0);
        closeReader();
        return new Dimension((int) width, (int) height);
    }

    /**
     * Scale image to fit maximum dimension by bicubic scaling.
     * @param maxDimension dimension of maximum side to fit
     * @return scaled BufferedImage
     * @throws IOException if error opening image file
     */
    BufferedImage scaledImage(int maxDimension) throws IOException {
        double width = getReader().getWidth(0);
        double height = getReader().getHeight(0);
        // Scale so the longer side becomes maxDimension: 600x400 with 120 gives 0.2, and so
        // 120x80. A 60x30 image is enlarged by 2 to 120x60. Sizes are truncated to int.
        double scale = (width > height ? maxDimension / width : maxDimension / height);
        BufferedImage src = getReader().read(0);
        BufferedImage scaledImage = new BufferedImage((int) (width * scale),
                (int) (height * scale),
                src.getType() == BufferedImage.TYPE_CUSTOM
                        ? BufferedImage.TYPE_INT_ARGB : src.getType());
        BufferedImage image = getBicubicScaling(scale).filter(
                src, scaledImage);
        closeReader();
        return image;
    }

    /**
     * Needs an open reader. Setting it to null makes getReader open a fresh stream next time.
     */
    private void closeReader() throws IOException {
        ((ImageInputStream) reader.getInput()).close();
        reader.dispose();
        reader = null;
    }

    /**
     * Get image reader for scaling images.
     * @throws IOException if error opening image file
     */
    ImageReader getReader() throws IOException {
        if (reader == null) {
            ImageInputStream iis;
            reader = ImageIO.getImageReadersByMIMEType(getMimeType()).next();
            iis = ImageIO.createImageInputStream(file);
            // createImageInputStream returns null when no stream can be made for the file.
            if (iis == null) {
                valid = false;
                reader = null;
                throw new IOException("Failed to create IIS from " + file.getName());
            }
            // Only image 0 is read, so forward-only seeking is enough.
            reader.setInput(iis, true);
        }
        return reader;
    }

    /**
     * Get bicubic scaling filter. 
     * @param scale
     * @return The AffineTransformOp filter.
     */
    static AffineTransformOp getBicubicScaling(double scale) {
        AffineTransform affTran = AffineTransform.getScaleInstance(scale, scale);
        return new AffineTransformOp(affTran, AffineTransformOp.TYPE_BICUBIC);
    }
}
