/*
 * Holds the signed-in user as one static instance, persisted with Sugar ORM and mirrored to the
 * server. initialize loads the stored user, books, chapters and history from the local database.
 * If the user has an id, it then fetches the remote copy, merges its books and history into the
 * local instance, uploads the result and emits OnInitialized. Library changes update the in-memory
 * list, the database and, for non-local books, the server, and then post an
 * AudioBookAddRemoveEvent. A shared Timer periodically saves and uploads the user while the player
 * is playing.
 */
package com.dradefen.classes;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.dradefen.events.AudioBookAddRemoveEvent;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import lib.player.Player;

import org.greenrobot.eventbus.EventBus;

import rx.subjects.PublishSubject;

@Table
public class User extends SugarRecord {

    /**
     * There is one Timer for the whole class, and every startSyncTimer call schedules another task
     * on it.
     */
    @Expose(serialize = false)
    @Ignore
    static Timer _timer = new Timer();

    @Unique
    public String _id;
    public String name;
    public int bookIx;

    /**
     * The shared in-memory user. getBook and fillUser read it directly and assume it is already
     * set, while getInstance creates a blank one on demand.
     */
    @Expose(serialize = false)
    @Ignore
    private static User instance = null;

    /**
     * Emits the instance after initialize has merged the server copy. Because it is a
     * PublishSubject, subscribers that join later do not receive earlier values.
     */
    @Expose(serialize = false)
    @Ignore
    public static PublishSubject<User> OnInitialized = PublishSubject.create();

    public List<History> history = new ArrayList<>();

    @Ignore
    public List<AudioBook> books = new ArrayList<>();

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Runs the database queries on the calling thread and returns an already-completed task, which
     * is why initialize can call getResult directly. It loads every AudioBook row, not only rows
     * tied to this user. With no stored user, the task's result is null.
     */
    public static Task<User> getFull() {
        TaskCompletionSource<User> taskCompletionSource = new TaskCompletionSource<>();
        User fullLocalUser = Select.from(User.class).first();
        if (fullLocalUser != null) {
            fullLocalUser.books = Select.from(AudioBook.class).list();
            for (AudioBook book : fullLocalUser.books) {
                book.chapters = Select.from(Chapter.class)
                        .where(Condition.prop("BOOK_ID").eq(book._id))
                        .list();
                for (Chapter chapter : book.chapters) {
                    // A chapter without its own thumbnail inherits the book's, in memory only.
                    if (chapter.thumbnail == null) {
                        chapter.thumbnail = book.thumbnail;
                    }
                }
            }
            fullLocalUser.history = History.getList();
            if (fullLocalUser.history == null) {
                fullLocalUser.history = new ArrayList<>();
            }
        }
        taskCompletionSource.setResult(fullLocalUser);
        return taskCompletionSource.getTask();
    }

    public static Task<User> initialize() {

        TaskCompletionSource<User> result = new TaskCompletionSource<>();

        // getFull has already completed, so getResult returns the loaded user, or null, at once.
        instance = User.getFull().getResult();

        if (instance == null) {
            instance = new User();
        }

        // A user without an id is not linked to the server, so an already-completed task is
        // returned and no remote fetch is made.
        if (instance._id == null) {
            return Task.forResult(instance);
        }

        if (instance._id != null) {

            Server.getUser(instance._id).continueWithTask(new Continuation<User, Task<User>>() {
                @Override
                public Task<User> then(Task<User> task) throws Exception {

                    // The merge runs only when the server returned a user; otherwise the local
                    // instance stays as loaded.
                    User remoteUser = task.getResult();

                    if (remoteUser != null) {
                        fillUser(remoteUser);
                    }

                    // The returned task completes before the merged user is uploaded and before
                    // OnInitialized fires, and the task from saveUser is not awaited.
                    result.setResult(instance);
                    Server.saveUser(instance);

                    User.OnInitialized.onNext(instance);

                    return Task.forResult(remoteUser);
                }
            });

        } else {
            User.OnInitialized.onNext(instance);
        }

        return result.getTask();
    }

    /**
     * The server's name and bookIx overwrite the local values, while books and history are merged
     * by _id. Local entries win, and a remote entry is appended only when missing: local books [A]
     * and remote [A, B] give [A, B], keeping the local A. remoteUser.books and each remote book's
     * chapters must be non-null, since they are iterated without checks.
     */
    static void fillUser(User remoteUser) {

        instance.name = remoteUser.name;
        instance.bookIx = remoteUser.bookIx;

        for (AudioBook remoteBook : remoteUser.books) {

            boolean isLocalBook = false;
            for (AudioBook localBook : instance.books) {
                if (remoteBook._id.equals(localBook._id)) {
                    isLocalBook = true;
                    break;
                }
            }

            if (!isLocalBook) {
                instance.books.add(remoteBook);
            }


            // These chapter fix-ups apply to every remote book, including duplicates skipped
            // above, whose objects never join the instance.
            for (Chapter chapter : remoteBook.chapters) {

                chapter.bookId = remoteBook._id;
                if (chapter.thumbnail == null) {
                    chapter.thumbnail = remoteBook.thumbnail;
                }
            }

        }

        // Unlike books, remote history may be null, in which case it is skipped.
        if (remoteUser.history != null) {
            for (History remoteHistory : remoteUser.history) {

                boolean isLocal = false;
                for (History localHistory : instance.history) {
                    if (remoteHistory._id.equals(localHistory._id)) {
                        isLocal = true;
                        break;
                    }
                }

                if (!isLocal) {
                    instance.history.add(remoteHistory);
                }

            }
        }
    }

    public static void startSyncTimer() {
        // The first run comes after 60000 ms and later runs every 30000 ms. Each run syncs only
        // while the player reports that it is playing, so a paused player triggers no uploads.
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Player.IsPlaying()) {
                    syncToServer();
                }
            }
        }, 60 * 1000, 30 * 1000);
    }

    /**
     * Finds the history entry whose _id equals uri. A return of -1 means no position is stored,
     * which is distinct from a stored position of 0.
     */
    public static long getPlayPosition(String uri) {
        User user = getInstance();
        if (user.history != null) {
            for (History history : user.history) {
                if (history._id.equals(uri)) {
                    return history.position;
                }
            }
        }
        return -1;
    }

    public static void savePlayPosition(String id, long position) {

        History.savePosition(getInstance().history, id, position);

        // Besides the history entry, the first chapter across all books whose uri equals id gets
        // the new position and is saved to the database. The early return stops after that one
        // match.
        for (AudioBook book : getInstance().books) {
            for (Chapter chapter : book.chapters) {
                if (chapter.uri.equals(id)) {
                    chapter.position = position;
                    chapter.save();
                    return;
                }
            }
        }
    }

    /**
     * Reads instance directly rather than through getInstance, so the user must be loaded first.
     * Returns null if no book has that id.
     */
    public static AudioBook getBook(String id) {
        for (AudioBook book : instance.books) {
            if (book._id.equals(id)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Replaces any existing instance with a new user holding only this id, then saves and uploads
     * it in the background.
     */
    public static void createUser(String id) {
        instance = new User();
        instance._id = id;
        syncToServer();
    }

    /**
     * True once any User row exists in the local database, whether or not it has an id.
     */
    public static boolean isSignedUp() {
        return Select.from(User.class).first() != null;
    }

    /**
     * Returns a task with false when the book is already present. Otherwise it fetches the book
     * and passes it to the AudioBook overload; the returned task completes once that call returns,
     * not when the background save finishes.
     */
    public static Task addBookToLibrary(String id) {
        getInstance();
        if (hasBook(id)) {
            return Task.forResult(false);
        } else {
            return Server.getAudioBook(id).continueWith(new Continuation<AudioBook, Object>() {
                @Override
                public Object then(Task<AudioBook> task) throws Exception {
                    User.addBookToLibrary(task.getResult());
                    return null;
                }
            });
        }
    }

    /**
     * Completes with null when the book is already present, but with the book once it is added.
     * The adding, saving, server call and event all run on a background thread.
     */
    public static Task addBookToLibrary(AudioBook book) {
        User user = getInstance();
        if (hasBook(book._id)) {
            return Task.forResult(null);
        } else {

            TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    user.books.add(book);

                    book.saveFull();

                    // Books that are local stay on the device only, and the task from the server
                    // call is not awaited.
                    if (!book.isLocal())
                        Server.addUserBook(user._id, book);

                    EventBus.getDefault().post(new AudioBookAddRemoveEvent(book));

                    taskCompletionSource.setResult(book);
                    return null;
                }
            });

            return taskCompletionSource.getTask();
        }
    }

    /**
     * Acts only on the first book with a matching id. The break right after books.remove is
     * needed, because continuing a for-each loop over a list it has just modified would throw
     * ConcurrentModificationException.
     */
    public static void removeBookFromLibrary(String bookid) {
        List<AudioBook> books = User.getInstance().books;
        for (AudioBook book : books) {

            if (bookid.equals(book._id)) {

                books.remove(book);
                AudioBook.delete(book._id);

                if (!book.isLocal())
                    Server.removeUserBook(User.instance._id, book._id);

                EventBus.getDefault().post(new AudioBookAddRemoveEvent(book));
                break;
            }
        }
    }

    public static boolean hasBook(String id) {
        // Returns false when no user has been loaded yet, rather than creating one.
        if (instance != null) {
            for (AudioBook book : instance.books) {
                if (book._id.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On a background thread, saves the user row and every book to the database, then uploads only
     * if the user has an id.
     */
    public static void syncToServer() {

        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                User user = getInstance();
                user.save();
                for (AudioBook book : user.books) {
                    book.saveFull();
                }

                if (user._id != null)
                    Server.saveUser(user);

                return null;
            }
        };

        Task.callInBackground(callable);
    }

    /**
     * Uses a plain Gson, so books and history are included in the JSON, while static fields are
     * left out by Gson's defaults.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
