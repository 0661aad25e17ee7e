/*
 * Builds epub download addresses for Gutenberg ids of the form pg_<number>. It also opens an epub
 * with the mertakdut reader, loading its full content with text included and a per-section content
 * limit of 1000.
 */
package lib.player;

import com.github.mertakdut.BookSection;
import com.github.mertakdut.exception.OutOfPagesException;
import com.github.mertakdut.exception.ReadingException;

public class EpubReader {

    final static String GUTENBERG_URL = "http://gutenberg.pglaf.org/cache/generated";

    public static void read(String url) {
        com.github.mertakdut.Reader reader = new com.github.mertakdut.Reader();
        reader.setMaxContentPerSection(1000);
        reader.setIsIncludingTextContent(true);

        try {
            reader.setFullContent(url);
        } catch (ReadingException e) {
            e.printStackTrace();
        }

        BookSection bookSection = null;
        try {
            // A reading error or running out of pages ends the method early, before the section
            // text is read.
            bookSection = reader.readSection(1);
        } catch (ReadingException e) {
            e.printStackTrace();
            return;
        } catch (OutOfPagesException e) {
            e.printStackTrace();
            return;
        }

        bookSection.getSectionTextContent();
    }

    public static boolean isGutenbergBook(String id) {
        return id.startsWith("pg_");
    }

    public static String getGutenbergUrl(String id) {
        // Takes the text after the first underscore. pg_1342 gives 1342 and a path ending
        // /1342/pg1342.epub; an id with no underscore throws ArrayIndexOutOfBoundsException.
        String number = id.split("_")[1];
        return GUTENBERG_URL + "/" + number + "/pg" + number + ".epub";
    }

}
