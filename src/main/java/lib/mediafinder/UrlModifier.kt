/*
 * Renames the byteend parameter in fbcdn.net URLs and resets bytestart to 0; other URLs are
 * returned unchanged.
 */
package lib.mediafinder

class UrlModifier(var url: String) {

  /**
   * Overwrites the url property, so a later get returns the rewritten value.
   */
  fun get(): String {
    if (url.contains("fbcdn.net")) {
      url = url.replace("&byteend", "&xxxxxx")
      url = url.replace(Regex("&bytestart=\\d+"), "&bytestart=0")
    }
    return url
  }
}
