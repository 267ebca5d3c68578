package blueoffice.momentgarden.ui.albumutils;

import java.io.Serializable;

/** One image picked from the album. */
public class ImageItem implements Serializable {
    public String imagePath;
}
