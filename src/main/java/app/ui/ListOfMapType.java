/*
 * Carries List of String-keyed maps as a Gson TypeToken for deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class ListOfMapType extends TypeToken<List<? extends Map<String, ? extends Object>>> {

}
