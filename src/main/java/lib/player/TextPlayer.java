/*
 * Reads an EPUB book aloud through Android text-to-speech behind the media player interface.
 * setDataSource loads the book into a Reader that splits it into sections of at most _sectionSize
 * (1000) of content. start builds the speech engine on first use and calls readSection, which
 * speaks one section chunk by chunk through speak and, when the last chunk ends, goes on to the
 * next section. Position counts characters of spoken text, and the section index is that position
 * divided by the section size. pause cancels the shared completion source, which stops the chain.
 * initialize must supply the context before the first start.
 */
package lib.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.github.mertakdut.BookSection;
import com.github.mertakdut.Reader;
import com.github.mertakdut.exception.OutOfPagesException;
import com.github.mertakdut.exception.ReadingException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import lib.imedia.IMedia;

import rx.subjects.PublishSubject;

public class TextPlayer implements MediaPlayerInterface {

    Reader _epubReader;
    /**
     * Shared by all instances; initialize must set it before start, because the speech engine is
     * built from it.
     */
    static Context _context;
    TextToSpeech _textToSpeech;
    int _position;
    int _currentSection;
    long _fileLength;
    /**
     * Serves as both the Reader's per-section content limit and the divisor that turns a position
     * into a section index, e.g. position 2500 gives section 2.
     */
    final static int _sectionSize = 1000;
    /**
     * Minimum chunk length in characters before speak looks for a break point.
     */
    final static int _ttsChunkSize = 70;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayerInterface.OnCompletionListener onCompletionListener;
    private volatile State _state = State.IDLE;
    /**
     * Index in the current section's text where the next chunk starts; the utterance listener
     * resumes from it.
     */
    int _currentTTSposition;
    /**
     * Completed with true when a section's text has all been spoken, or cancelled by pause;
     * readSection replaces it for every section, and the continuation checks it to decide whether
     * to go on.
     */
    static TaskCompletionSource _speakTaskCompletionSource;

    /**
     * Emits each chunk's text just before it is queued for speech.
     */
    public static PublishSubject<String> onSpeakingEvents = PublishSubject.create();

    public static void initialize(Context context) {
        _context = context;
    }

    /**
     * Speaks one chunk starting at position and returns the section's task; the
     * utterance-completed listener calls it again for the next chunk. Each section is spoken as a
     * chain of single utterances that ends when position reaches the text length.
     */
    Task speak(String text, int position) {
        if (position >= text.length()) {
            _speakTaskCompletionSource.setResult(true);
            return _speakTaskCompletionSource.getTask();
        }

        // The listener is installed on the first chunk of each section and captures that section's
        // text.
        if (position == 0) {
            _textToSpeech.setOnUtteranceCompletedListener(
                    new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String s) {

                            // After pause the chain stops instead of queuing the next chunk.
                            if (_speakTaskCompletionSource.getTask().isCancelled()) {
                                if (!_speakTaskCompletionSource.getTask().isCompleted())
                                    _speakTaskCompletionSource.setResult(true);
                                return;
                            }

                            speak(text, _currentTTSposition);
                        }
                    });
        }

        // end the chunk at a sentence, clause or word boundary after the chunk size
        int index = (position + _ttsChunkSize < text.length())
                ? text.indexOf(".", position + _ttsChunkSize)
                : text.length();
        // A break more than 20 characters past the minimum is too far, so a comma and then a space
        // are tried instead; e.g. from position 0 a period at 150 is rejected and a comma at 80
        // gives the chunk 0 to 80.
        if (index > position + _ttsChunkSize + 20)
            index = text.indexOf(",", position + _ttsChunkSize);
        if (index > position + _ttsChunkSize + 20)
            index = text.indexOf(" ", position + _ttsChunkSize);
        // indexOf returns -1 when a mark is missing, which skips the later distance tests and
        // lands here, so the rest of the text becomes one chunk.
        if (index < 0)
            index = text.length();
        String sub = text.substring(position, index);
        _currentTTSposition = index;
        HashMap<String, String> map = new HashMap<String, String>();
        // Each utterance carries an ID so the completion listener is called for it.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");

        onSpeakingEvents.onNext(sub);
        // QUEUE_ADD appends behind any speech in progress rather than flushing it.
        _textToSpeech.speak(sub, TextToSpeech.QUEUE_ADD, map);

        // Advances the book-wide position by the characters queued; start uses it to pick the
        // section to resume.
        _position += sub.length();
        return _speakTaskCompletionSource.getTask();
    }

    /**
     * Loads one section and speaks it. When its task completes with true and was not cancelled,
     * the continuation calls this method with the next index, so reading continues until the
     * Reader runs out of pages, which fires the completion listener.
     */
    void readSection(int section) {
        BookSection currentBookSection = null;
        try {
            currentBookSection = _epubReader.readSection(section);
        } catch (ReadingException e) {
            e.printStackTrace();
            return;
        } catch (OutOfPagesException e) {
            e.printStackTrace();
            if (onCompletionListener != null) onCompletionListener.onCompletion();
            return;
        }
        String text = currentBookSection.getSectionTextContent();

        // Reset before speak so the new section starts at its first character with a fresh,
        // uncompleted source.
        _currentTTSposition = 0;
        _speakTaskCompletionSource = new TaskCompletionSource();

        speak(text, 0)
                .continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task<Boolean> task) throws Exception {
                        if (task.getResult().booleanValue())
                            if (!_speakTaskCompletionSource.getTask().isCancelled())
                                readSection(++_currentSection);
                        return null;
                    }
                });
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public void release() {
        _epubReader = null;
        onPreparedListener = null;
    }

    @Override
    public void start() {

        _currentTTSposition = 0;
        // Resumes at the start of the section that holds the stored position, e.g. position 1234
        // restarts section 1 from its beginning.
        _currentSection = _position / _sectionSize;

        // The engine is built once; on first use reading waits for onInit and begins only if
        // initialization succeeded.
        if (_textToSpeech == null)
            _textToSpeech = new TextToSpeech(_context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) readSection(_currentSection);
                }
            });
        else
            readSection(_currentSection);

        _state = State.STARTED;
    }

    @Override
    public void startPrepare() {
        prepareAsync();
    }

    @Override
    public void prepare() throws IOException {
    }

    @Override
    public void prepareAsync() {
        if (onPreparedListener != null)
            onPreparedListener.onPrepared(null);
    }

    @Override
    public void reset() {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setMedia(IMedia media) {
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // Adapts the platform listener, passing null as the player argument.
        onCompletionListener = listener == null ? null : () -> listener.onCompletion(null);
    }

    @Override
    public void setOnCompletionListener(MediaPlayerInterface.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
    }

    @Override
    public void volumeUpDown(boolean up) {

    }

    @Override
    public void seekTo(int timeMs) {
        // Treats the argument as a character position; a playing reader is paused and restarted at
        // the new section.
        _position = timeMs;
        _currentSection = timeMs / _sectionSize;
        if (isPlaying()) {
            pause();
            start();
        }
    }

    @Override
    public long getCurrentPosition() {
        // Reports the start of the current section, so the value moves in steps of 1000.
        return _currentSection * _sectionSize;
    }

    @Override
    public void pause() {

        // Cancelling the source stops the utterance chain and keeps the continuation from reading
        // the next section.
        if (_speakTaskCompletionSource != null &&
                !_speakTaskCompletionSource.getTask().isCompleted())
            _speakTaskCompletionSource.setCancelled();
        if (_textToSpeech != null && _textToSpeech.isSpeaking())
            _textToSpeech.stop();
        _state = State.PAUSED;
    }

    @Override
    public void stop() {
        pause();
        _state = State.STOPPED;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public void setDataSource(String path) throws IOException {

        _epubReader = new Reader();
        _epubReader.setMaxContentPerSection(_sectionSize);
        _epubReader.setIsIncludingTextContent(true);

        try {
            _epubReader.setFullContent(path);
            _fileLength = new File(path).length();
            _state = State.INITIALIZED;
        } catch (ReadingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public boolean isPlaying() {
        // Any exception, including the one thrown before start has built the engine, counts as not
        // playing.
        try {
            return _textToSpeech.isSpeaking();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {

    }

    @Override
    public void setWakeMode(Context context, int mode) {

    }

    @Override
    public long getDuration() {
        // Reports the EPUB file size in bytes, truncated to int, as the duration.
        return (int) _fileLength;
    }

    private enum State {
        IDLE,

        ERROR,

        INITIALIZED,

        STARTED,

        PAUSED,

        PREPARED,

        STOPPED,

        PLAYBACK_COMPLETED,

        END
    }
}
