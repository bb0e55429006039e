/*
 * Carries Map of String to String lists as a Gson TypeToken.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public final class StringListMapType extends TypeToken<Map<String, ? extends List<? extends String>>> {

}
