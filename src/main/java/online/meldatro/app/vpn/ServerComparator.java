package online.meldatro.app.vpn;

import java.util.Comparator;

/**
 * Mode 0 orders by the reality marker; any other mode orders by UrlParser.portRank.
 */
public final class ServerComparator implements Comparator<String> {
    public final int mode;

    public ServerComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(String left, String right) {
        switch (this.mode) {
            case 0:
                // Reality entries sort first
                int leftRank = kotlin.text.StringsKt.contains(left, "security=reality", true) ? 0 : 1;
                int rightRank = kotlin.text.StringsKt.contains(right, "security=reality", true) ? 0 : 1;
                // Equal ranks compare as 0, so a stable sort keeps the input order among them.
                return Integer.compare(leftRank, rightRank);
            default:
                // Lower port ranks sort first.
                return Integer.compare(UrlParser.INSTANCE.portRank(left), UrlParser.INSTANCE.portRank(right));
        }
    }
}
