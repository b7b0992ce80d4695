/*
 * A list of any objects, which the SDK encodes as a JSON array.
 */
package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
