package lib.downloader;

public class Utils
{
    /**
     * Null gives an empty string. For 1572864 the MB branch prints "1.50MB": 1 whole MB, then
     * 524288 * 100 / 1048576 = 50 hundredths.
     */
    public static String formatSize(Long size)
    {
        if (size == null)
            return "";
        final long KILO = 1024L;//1024
        final long MEGA = KILO * KILO;
        if (size < KILO)
            return size + "bytes";
        else if (size < MEGA)
            return size / KILO + "KB";
        else
        {
            return String.format("%s.%02dMB"
                    , size / KILO / KILO
                    , size % MEGA * 100 / MEGA);
        }
    }

}
