/*
 * Static sequence helpers: one builds a filtered sequence around a wrapper and callback, the other
 * drains a sequence into a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FlowUtils extends SequenceOps {

    public static FilteredSequence createSequence(SequenceWrapper callable, ThrowableCallback block) {
        return new FilteredSequence(new SequenceWrapper(callable, block, 2), false, new KindedFunction(9));
    }

    public static List toList(ItemSequence sequence) {
        Iterator it = sequence.iterator();
        // Zero elements return the shared EMPTY list and one element a singleton list; an
        // ArrayList is only built when a second element exists.
        if (!it.hasNext()) {
            return EmptyCollections.EMPTY;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return NotificationHelper.singletonList(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }

}
