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
        final long Kelo = 1024L;//1024
        final long Megga = Kelo * Kelo;
        if (size < Kelo)
            return size + "bytes";
        else if (size < Megga)
            return size / Kelo + "KB";
        else
        {
            String mSize = String.format("%s.%02dMB"
                    , size / Kelo / Kelo
                    , size % Megga * 100 / Megga);
            return mSize;
        }
    }

}
