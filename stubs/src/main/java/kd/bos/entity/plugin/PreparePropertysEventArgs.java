package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's PreparePropertysEventArgs: the fields a plug-in wants loaded (the stand-in loads whole bills). */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() { return fieldKeys; }
}
