/*
 * Declares an empty public class with no fields or methods.
 */
package lib.downloader;

public class OnDownloadCompleteEvent
{
}
