/*
 * Wraps the backend REST API in Bolts tasks. Each public method builds a new Retrofit client for
 * the host in the app's string resources and enqueues one asynchronous call on IAudioBookApi. It
 * then bridges Retrofit's callbacks into a TaskCompletionSource: a received response completes the
 * task with its body, and a transport failure faults it with an exception that carries only the
 * failure message. List endpoints return arrays, which are turned into mutable lists, and a
 * missing body becomes an empty list. Nothing is cached or reused between calls.
 */
package com.dradefen.classes;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.dradefen.App;
import com.dradefen.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lib.player.PlayerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class Server {

    /**
     * Because every endpoint path below starts with a slash, Retrofit resolves it against the root
     * of this host and ignores any path segment the base URL might carry.
     */
    private static IAudioBookApi getRetrofitApi() {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(App.string(R.string.server_host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        return retrofit.create(IAudioBookApi.class);
    }

    public static Task<User> getUser(String id) {
        final TaskCompletionSource<User> result = new TaskCompletionSource<>();

        try {

            getRetrofitApi().getUser(id).enqueue(new Callback<User>() {
                @Override
                public void onResponse(Call<User> call, Response<User> response) {
                    // Retrofit calls onResponse for any HTTP status, and body() is null for
                    // non-2xx replies or an empty body, so callers can get a successful task whose
                    // User is null rather than an error.
                    result.setResult(response.body());
                }

                @Override
                public void onFailure(Call<User> call, Throwable t) {
                    // Only the throwable's message is kept; its type and stack trace do not reach
                    // the faulted task.
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task saveUser(User user) {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        try {

            // The user is serialized with User.toJson and sent as one form field named user. The
            // raw Task completes with the Boolean body, or null when there is no body.
            getRetrofitApi().updateUser(user.toJson()).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    result.setResult(response.body());
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<Boolean> addUserBook(String uid, AudioBook book) {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        try {

            // The book is sent as a Gson JSON string in the book form field, next to the user id
            // in userId.
            getRetrofitApi().addUserBook(uid, new Gson().toJson(book)).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    result.setResult(response.body());
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<Boolean> removeUserBook(String uid, String bookId) {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        try {

            // Only the book id is sent, so the server learns which entry to drop without receiving
            // the book's contents.
            getRetrofitApi().removeUserBook(uid, bookId).enqueue(new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    result.setResult(response.body());
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<User> signUp(String email, String password, String name, String image) {
        final TaskCompletionSource<User> result = new TaskCompletionSource<>();

        // The email is posted under the form field _id, not email.
        getRetrofitApi().signUp(email, password, name, image).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                result.setResult(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                result.setError(new Exception(t.getMessage()));
            }
        });

        return result.getTask();
    }

    public static Task<User> signUpOrLoginUser(String email, String password) {
        final TaskCompletionSource<User> result = new TaskCompletionSource<>();
        // Sends only the credentials, under the fields email and password, and completes with
        // whatever User the server returns.
        getRetrofitApi().signUpOrLoginUser(email, password).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                result.setResult(response.body());
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                result.setError(new Exception(t.getMessage()));
            }
        });
        return result.getTask();
    }

    public static Task<AudioBook> getAudioBook(String id) {
        final TaskCompletionSource<AudioBook> result = new TaskCompletionSource<>();

        try {

            // The id goes through PlayerUtils.encodeUrl here because the id query parameter is
            // declared encoded = true, which makes Retrofit insert the value verbatim.
            String id_encoded = PlayerUtils.encodeUrl(id);
            getRetrofitApi().getAudioBook(id_encoded).enqueue(new Callback<AudioBook>() {
                @Override
                public void onResponse(Call<AudioBook> call, Response<AudioBook> response) {
                    result.setResult(response.body());
                }

                @Override
                public void onFailure(Call<AudioBook> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<List<AudioBook>> getBooksByGenre(String genre, int start, int limit) {
        final TaskCompletionSource<List<AudioBook>> result = new TaskCompletionSource<>();

        try {

            // Same reason as in getAudioBook: the genre parameter is declared encoded, so Retrofit
            // adds no escaping of its own.
            String genre_encoded = PlayerUtils.encodeUrl(genre);
            getRetrofitApi().getBooksByGenre(genre_encoded, start, limit).enqueue(new Callback<AudioBook[]>() {
                @Override
                public void onResponse(Call<AudioBook[]> call, Response<AudioBook[]> response) {
                    // A null body (error status or empty reply) yields an empty list.
                    // Arrays.asList gives a fixed-size view, so it is copied into a LinkedList to
                    // let callers add or remove items.
                    AudioBook[] bookArray = (response.body() == null) ? new AudioBook[]{} : response.body();
                    List<AudioBook> bookList = new LinkedList<>(Arrays.asList(bookArray));
                    result.setResult(bookList);
                }

                @Override
                public void onFailure(Call<AudioBook[]> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<List<AudioBook>> getTopBooks(int skip, int limit) {
        final TaskCompletionSource<List<AudioBook>> result = new TaskCompletionSource<>();

        try {
            // The skip argument is sent as the start query parameter, because that is the name the
            // interface uses for this endpoint.
            getRetrofitApi().getTopBooks(skip, limit).enqueue(new Callback<AudioBook[]>() {
                @Override
                public void onResponse(Call<AudioBook[]> call, Response<AudioBook[]> response) {
                    AudioBook[] bookArray = (response.body() == null) ? new AudioBook[]{} : response.body();
                    result.setResult(new LinkedList<>(Arrays.asList(bookArray)));
                }

                @Override
                public void onFailure(Call<AudioBook[]> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<List<String>> getTopGenres(int skip, int limit) {
        final TaskCompletionSource<List<String>> result = new TaskCompletionSource<>();

        try {
            getRetrofitApi().getTopGenres(skip, limit).enqueue(new Callback<String[]>() {
                @Override
                public void onResponse(Call<String[]> call, Response<String[]> response) {
                    // Genre names get the same null-to-empty handling as the book lists.
                    String[] genres = (response.body() == null) ? new String[]{} : response.body();
                    List<String> stringList = new LinkedList<>(Arrays.asList(genres));
                    result.setResult(stringList);
                }

                @Override
                public void onFailure(Call<String[]> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }

    public static Task<List<AudioBook>> search(String q, int skip, int limit) {
        final TaskCompletionSource<List<AudioBook>> result = new TaskCompletionSource<>();

        try {
            // q is inserted into the URL without escaping because its parameter is declared
            // encoded = true. Callers must therefore pass a query that is already URL-encoded,
            // unlike getAudioBook and getBooksByGenre, which encode internally.
            getRetrofitApi().search(q, skip, limit).enqueue(new Callback<AudioBook[]>() {
                @Override
                public void onResponse(Call<AudioBook[]> call, Response<AudioBook[]> response) {
                    // Builds an ArrayList item by item; a null body leaves it empty.
                    List<AudioBook> bookList = new ArrayList<>();
                    AudioBook[] bookArray = response.body();
                    if (bookArray != null)
                        for (AudioBook book : bookArray)
                            bookList.add(book);
                    result.setResult(bookList);
                }

                @Override
                public void onFailure(Call<AudioBook[]> call, Throwable t) {
                    result.setError(new Exception(t.getMessage()));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.getTask();
    }


    public interface IAudioBookApi {

        // search
        @GET("/api/search")
        Call<AudioBook[]> search(
                @Query(value = "q", encoded = true) String q,
                @Query(value = "skip") int skip,
                @Query(value = "limit") int limit
        );

        // user

        @GET("/api/getUser")
        Call<User> getUser(
                @Query(value = "id", encoded = true) String id
        );

        @FormUrlEncoded
        @POST("/api/signUp")
        Call<User> signUp(
                @Field("_id") String email,
                @Field("pass") String password,
                @Field("name") String name,
                @Field("image") String image
        );

        @FormUrlEncoded
        @POST("/api/signUpOrLoginUser")
        Call<User> signUpOrLoginUser(
                @Field("email") String email,
                @Field("password") String password
        );

        /**
         * Takes the whole user as one JSON string, produced by User.toJson in saveUser.
         */
        @FormUrlEncoded
        @POST("/api/updateUser")
        Call<Boolean> updateUser(
                @Field("user") String user
        );

        // audio book

        @GET("/api/getAudioBook")
        Call<AudioBook> getAudioBook(@Query(value = "id", encoded = true) String id);

        /**
         * Paging for this endpoint uses start and limit, whereas search and getTopGenres use skip
         * and limit.
         */
        @GET("/api/getBooksByGenre")
        Call<AudioBook[]> getBooksByGenre(
                @Query(value = "genre", encoded = true) String genre,
                @Query(value = "start") int start,
                @Query(value = "limit") int limit
        );

        /**
         * Both fields are strings, because addUserBook serializes the book to JSON before calling
         * this.
         */
        @FormUrlEncoded
        @POST("/api/addUserBook")
        Call<Boolean> addUserBook(
                @Field("userId") String user,
                @Field("book") String book
        );

        @FormUrlEncoded
        @POST("/api/removeUserBook")
        Call<Boolean> removeUserBook(
                @Field("userId") String user,
                @Field("bookId") String bookId
        );

        @GET("/api/getTopBooks")
        Call<AudioBook[]> getTopBooks(
                @Query(value = "start") int start,
                @Query(value = "limit") int limit
        );

        /**
         * Returns plain genre names rather than book objects.
         */
        @GET("/api/getTopGenres")
        Call<String[]> getTopGenres(
                @Query("skip") int skip,
                @Query("limit") int limit
        );


    }
}
