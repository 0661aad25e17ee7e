package lib.downloader;

public class Utils
{
    /**
     * Null gives an empty string. For 1572864 the MB branch prints "1.51MB": 1 whole MB, then
     * 524288 / 10240 = 51.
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
            String mSize = String.format("%s.%sMB"
                    , size / Kelo / Kelo
                    , size % Megga / (Kelo * 10));
            return mSize;
        }
    }

}
