/*
 * Carries a Set of Strings as a Gson TypeToken for deserialization.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

public final class StringSetType extends TypeToken<Set<? extends String>> {

}
