package it.evroza.xpay.WebApi.Utils;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Config.MacPair;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApiUtils {

    /**
     * Return the MAC parameters of the request, ordered by priority.
     *
     * @param fields  The fields to walk: only those annotated with {@link MacParameter} join the MAC
     * @param request The request whose values are read
     * @return Name ({@link SerializedName} or field name) and value of each MAC parameter
     */
    public static <T> MacPair[] getParametersByAPI(Field[] fields, T request) {
        List<Field> macFields = new ArrayList<>();
        for (Field field : fields) {
            if (field.getAnnotation(MacParameter.class) != null) {
                macFields.add(field);
            }
        }
        // The sort fixes the order in which values join the MAC. Equal priorities keep
        // reflection's field order, which Java does not promise.
        Collections.sort(macFields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return Integer.compare(a.getAnnotation(MacParameter.class).priority(), b.getAnnotation(MacParameter.class).priority());
            }
        });

        List<MacPair> pairs = new ArrayList<>();
        for (Field field : macFields) {
            Object value;
            try {
                // Needed because the MAC fields are private.
                field.setAccessible(true);
                value = field.get(request);
            } catch (IllegalAccessException e) {
                // Rethrown unchecked, so it passes through callers that only catch
                // UnsupportedEncodingException.
                throw new RuntimeException(e);
            }
            // A null value is dropped only when the annotation allows it; otherwise the pair keeps
            // a null value.
            if (value == null && field.getAnnotation(MacParameter.class).skipIfNull()) {
                continue;
            }
            SerializedName name = field.getAnnotation(SerializedName.class);
            // The JSON name keys the pair, so the request's amount joins as "importo".
            pairs.add(new MacPair(name != null ? name.value() : field.getName(), value != null ? String.valueOf(value) : null));
        }
        return pairs.toArray(new MacPair[0]);
    }
}
