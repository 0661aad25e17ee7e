/*
 * Stand-in for vimeoextractor's OnVimeoExtractionListener (not served).
 */
package vimeoextractor;

public interface OnVimeoExtractionListener {
    void onSuccess(VimeoVideo video);

    void onFailure(Throwable throwable);
}
