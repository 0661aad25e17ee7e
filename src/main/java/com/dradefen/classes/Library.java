/*
 * Holds a user's book list with a current book index and turns it into a map or JSON.
 * toJsonElement writes bookIx and a books array. UserBookAdapter writes each UserBook as its
 * chapter index plus, when present, its positions, so the audiobook itself is not part of the
 * JSON. toHashMap carries bookIx only.
 */
package com.dradefen.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Library
{
    public int book_ix;
    public ArrayList<UserBook> books = new ArrayList<>();

    public boolean hasBook(String id)
    {
        for (UserBook book : books)
        {
            // A linear scan matching on the wrapped audiobook's _id, returning true at the first
            // match.
            if (book.audiobook._id.equals(id)) return true;
        }
        return false;
    }


    public Map<String, Object> toHashMap()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("bookIx", book_ix);

        return map;
    }
    //region JsonAdapters
    public JsonElement toJsonElement()
    {
        Gson gson = new GsonBuilder().registerTypeAdapter(Library.class, new JsonAdapter()).create();
        return gson.toJsonTree(Library.this);
    }
    public JsonElement booksToJsonElement(List<UserBook> books)
    {
        Gson gson = new GsonBuilder().registerTypeAdapter(UserBook.class, new UserBookAdapter()).create();
        return gson.toJsonTree(books);
    }
    public class JsonAdapter implements JsonSerializer<Library>
    {
        public JsonElement serialize(Library src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject el = new JsonObject();

            // Reads the enclosing Library rather than src; toJsonElement passes that same Library,
            // so both are one object.
            el.addProperty("bookIx", Library.this.book_ix);

            el.add("books", Library.this.booksToJsonElement(Library.this.books));
            return el;
        }
    }
    public class UserBookAdapter implements JsonSerializer<UserBook>
    {
        public JsonElement serialize(UserBook src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject el = new JsonObject();
            el.addProperty("chapter_ix", src.chapter_ix);
            // A null positions array leaves the key out entirely instead of writing an empty
            // array.
            if (src.positions != null)
            {
                JsonArray positions = new JsonArray();
                for (int position : src.positions) positions.add(position);
                el.add("positions", positions);
            }
            return el;
        }
    }
    //endregion
}
