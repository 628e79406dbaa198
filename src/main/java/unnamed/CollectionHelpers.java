package unnamed;

import java.util.Arrays;
import java.util.List;

public final class CollectionHelpers {
    public static <T> List<T> listOf(T[] array) {
        return Arrays.asList(array);
    }
}
