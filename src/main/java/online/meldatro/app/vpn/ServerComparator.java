package online.meldatro.app.vpn;

import java.util.Comparator;

/**
 * Mode 0 orders by the reality marker; any other mode orders by UrlParser.portRank.
 */
public final class ServerComparator implements Comparator {
    public final int mode;

    public ServerComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                String str2 = (String) obj2;
                // Reality entries sort first
                Integer leftRank = Integer.valueOf(kotlin.text.StringsKt.contains(str, "security=reality", true) ? 0 : 1);
                Integer rightRank = Integer.valueOf(kotlin.text.StringsKt.contains(str2, "security=reality", true) ? 0 : 1);
                // When == misses on equal boxed values, compareTo still returns 0, so the result
                // is the same.
                if (leftRank == rightRank) {
                    return 0;
                }
                // Equal ranks compare as 0, so a stable sort keeps the input order among them.
                return leftRank.compareTo(rightRank);
            default:
                String str3 = (String) obj;
                String str4 = (String) obj2;
                // Lower port ranks sort first.
                Integer leftPortRank = Integer.valueOf(UrlParser.INSTANCE.portRank(str3));
                Integer rightPortRank = Integer.valueOf(UrlParser.INSTANCE.portRank(str4));
                if (leftPortRank == rightPortRank) {
                    return 0;
                }
                return leftPortRank.compareTo(rightPortRank);
        }
    }
}
