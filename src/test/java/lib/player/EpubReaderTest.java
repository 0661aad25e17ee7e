/*
 * Passes if EpubReader.read returns without throwing on an empty file with the .epub extension.
 */
package lib.player;

import java.io.File;

import org.junit.Test;

/** Reading a Gutenberg epub. */
public class EpubReaderTest {

    @Test
    public void aFileThatIsNoBookIsLeftUnread() throws Exception {
        File notABook = File.createTempFile("book", ".epub");
        notABook.deleteOnExit();
        EpubReader.read(notABook.getAbsolutePath());
    }
}
