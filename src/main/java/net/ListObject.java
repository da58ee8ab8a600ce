package net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Object container to identify mixed types of objects that come in same List<ListObject>
 * Important: This is not meant to be used as generic utility class. Object container
 * with varying types of content like JSON, MSN objects etc.
 */
public class ListObject {

    // ListObjectTypeENUM ===========
    /**
     * Type identifier enum for various object types we store
     */
    public enum ListObjectTypeENUM {
        NONE, Y7N, MSN, RSS
    }
    // =========================

    // ListObjectType ===========
    /**
     * Type identifier constants
     */
    public @interface ListObjectType {

        /**
         * These int codes do not follow the enum's ordinals (enum NONE is 0, MSN 2), so compare
         * type against these constants, never against ListObjectTypeENUM.ordinal().
         */
        int NONE = -1;
        int RSS = 0;
        int GENERIC = 2;
        int MSN = 1;
        int Y7N = 3;
    }
    // ==========================

    public static final Type list_type = new TypeToken<List<ListObject>>() {
    }.getType();

    // members.....................
    public int type;
    /**
     * Gson sees this field only as Object. After reading list_type, the content comes back as
     * Gson's generic maps, lists, strings or doubles, not as the original class, so readers must
     * rebuild it according to type.
     */
    public Object object;
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^

    public ListObject(int type, Object object) {

        this.type = type;
        this.object = object;

    }

    /**
     * utility for now
     * jstr - json string
     */
    static public String prettify(String jstr) {

        // Throws if jstr is not valid JSON or its top level is an array rather than an object.
        JsonObject je = JsonParser.parseString(jstr).getAsJsonObject();

        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        return gson.toJson(je);
    }

    // make a json string out of it
    @Override
    public String toString() {
        // Serialises the whole container, including object, so the output is JSON rather than a
        // readable label.
        return new Gson().toJson(this, getClass());
    }
}
