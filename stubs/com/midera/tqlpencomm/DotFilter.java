// Stand-in for the pen SDK's DotFilter (com.midera.tqlpencomm), which no registry serves. It passes
// every dot on unchanged, one at a time.
package com.midera.tqlpencomm;

import java.util.Collections;
import java.util.List;

public class DotFilter {
    public List<Dot> filter(Dot dot) {
        return Collections.singletonList(dot);
    }
}
