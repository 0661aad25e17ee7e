/*
 * Describes one media item as same-named accessor methods, a getter without argument and a setter
 * with one, plus a read-only date, kind tests and the uri to play.
 */
package lib.imedia;

import java.util.Date;
import java.util.Map;

/**
 * The resolvers create implementations through Class.newInstance, so each one needs an accessible
 * no-argument constructor.
 */
public interface IMedia {
  String id();

  void id(String id);

  String type();

  void type(String type);

  String title();

  void title(String title);

  String subTitle();

  void subTitle(String subTitle);

  String thumbnail();

  void thumbnail(String thumbnail);

  String link();

  void link(String link);

  String description();

  void description(String description);

  Map<String, String> headers();

  void headers(Map<String, String> headers);

  Date date();

  long position();

  void position(long pos);

  boolean isImage();

  boolean isVideo();

  boolean isAudio();

  boolean isHls();

  long duration();

  void duration(long duration);

  boolean getExtract();

  void setExtract(boolean extract);

  void isAes(boolean isAes);

  boolean isAes();

  /**
   * The chunk-link resolver stores the marker string "ChunkLink" here. No other shown code reads
   * this value.
   */
  Object anyObject();

  void anyObject(Object object);

  void useLocalServer(boolean useLocal);

  boolean useLocalServer();

  String getPlayUri();
}
