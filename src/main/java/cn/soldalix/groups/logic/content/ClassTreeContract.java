/*
 * Collects the content URIs that the app addresses under one authority. Each URI is built when its
 * holder class is initialized, by appending a path to baseUri. The URIs are grouped into public
 * nested holder classes, and each holder implements its own package-private marker interface. The
 * interfaces declare no members, so they only tie a holder to a type family. Most marker
 * interfaces extend BaseContract, while NtfContract and McContract extend MContract and
 * CcmContract extends CmContract. The class is abstract, so it is used only through its static
 * members.
 */
package cn.soldalix.groups.logic.content;

import android.net.Uri;

public abstract class ClassTreeContract {

    /**
     * Root of every URI in this class. A nested holder reads it when that holder is first
     * initialized, which forces this outer class to initialize first. The same authority string is
     * what CustomInternalStorageContentProvider writes into the crop library's CONTENT_URI.
     */
    public static final Uri baseUri = Uri.parse("content://cn.soldalix.classtree");

    /**
     * Empty root marker. Because the interfaces are package-private, code outside this package can
     * use the holder classes and their fields but cannot name these interface types.
     */
    interface BaseContract {
    }

    public static class LaUris implements LaContract {

        public static final Uri contentUri = Uri.parse(baseUri + "/la");
    }

    interface LaContract extends BaseContract {
    }

    public static class UUris implements UContract {

        public static final Uri contentUri = Uri.parse(baseUri + "/u");
    }

    interface UContract extends BaseContract {
    }

    public static class GrUris implements GrContract {

        public static final Uri contentUri = Uri.parse(baseUri + "/gr");
    }

    interface GrContract extends BaseContract {
    }

    public static class GUris implements GContract {

        public static final Uri gUri = Uri.parse(baseUri + "/g");
        /**
         * /og is a separate top-level path, not a child of /g.
         */
        public static final Uri ogUri = Uri.parse(baseUri + "/og");
        public static final Uri gMyRUri = Uri.parse(baseUri + "/g/my_r");
    }

    interface GContract extends BaseContract {
    }

    public static class MUris implements MContract {

        public static final Uri mUri = Uri.parse(baseUri + "/m");
        /**
         * The gno, ps and sub URIs add one segment below /m, so each differs from mUri only by its
         * last segment.
         */
        public static final Uri mGnoUri = Uri.parse(baseUri + "/m/gno");
        public static final Uri mPsUri = Uri.parse(baseUri + "/m/ps");
        public static final Uri mSubUri = Uri.parse(baseUri + "/m/sub");
    }

    interface MContract extends BaseContract {
    }

    public static class AttaUris implements AttaContract {

        /**
         * attaUri, iattaUri, cattaUri and ccattaUri are four sibling top-level paths. Only
         * attaGnoUri below sits under /atta.
         */
        public static final Uri attaUri = Uri.parse(baseUri + "/atta");
        public static final Uri iattaUri = Uri.parse(baseUri + "/iatta");
        public static final Uri cattaUri = Uri.parse(baseUri + "/catta");
        public static final Uri ccattaUri = Uri.parse(baseUri + "/ccatta");

        public static final Uri attaGnoUri = Uri.parse(baseUri + "/atta/gno");
    }

    interface AttaContract extends BaseContract {
    }

    public static class RUris implements RContract {

        public static final Uri rUri = Uri.parse(baseUri + "/r");
        public static final Uri crUri = Uri.parse(baseUri + "/cr");
        public static final Uri ccrUri = Uri.parse(baseUri + "/ccr");
        public static final Uri vmrUri = Uri.parse(baseUri + "/vmr");

        static {
            Uri.parse(baseUri + "/r/gno");
        }
    }

    interface RContract extends BaseContract {
    }

    public static class MmUris implements MmContract {

        public static final Uri mmUri = Uri.parse(baseUri + "/mm");
        public static final Uri prUri = Uri.parse(baseUri + "/pr");

        static {
            Uri.parse(baseUri + "/mm/gno");
            Uri.parse(baseUri + "/pr/gno");
        }
    }

    interface MmContract extends BaseContract {
    }

    public static class GarUris implements GarContract {

        public static final Uri garUri = Uri.parse(baseUri + "/gar");
        public static final Uri garAppUri = Uri.parse(baseUri + "/gar/app");
    }

    interface GarContract extends BaseContract {
    }

    public static class MdUris implements MdContract {

        public static final Uri contentUri = Uri.parse(baseUri + "/md");
    }

    interface MdContract extends BaseContract {
    }

    public static class IsUris implements IsContract {

        public static final Uri isUri = Uri.parse(baseUri + "/is");
        /**
         * Paths that end in an operation name, such as update_or_insert, are still plain URI
         * paths. The string only picks out a path.
         */
        public static final Uri isUpdateOrInsertUri = Uri.parse(baseUri + "/is/update_or_insert");
        public static final Uri isJoinLastMsgUri = Uri.parse(baseUri + "/is/join_last_msg");
        public static final Uri isJoinLastMbUri = Uri.parse(baseUri + "/is/join_last_mb");
        public static final Uri isUpdateHamUri = Uri.parse(baseUri + "/is/update_ham");
    }

    interface IsContract extends BaseContract {
    }

    public static class ImUris implements ImContract {

        public static final Uri imUri = Uri.parse(baseUri + "/im");
        public static final Uri imAUri = Uri.parse(baseUri + "/im/a");
        public static final Uri imGnoUri = Uri.parse(baseUri + "/im/gno");
        public static final Uri imGnoAUri = Uri.parse(baseUri + "/im/gno_a");
        public static final Uri imMbAUri = Uri.parse(baseUri + "/im/mb_a");
        public static final Uri imMbUri = Uri.parse(baseUri + "/im/mb");

        static {
            Uri.parse(baseUri + "/im/gb");
        }

        /**
         * This field is declared after the static block, so it is initialized after that block
         * runs. Its value depends only on baseUri, so the order does not change it.
         */
        public static final Uri imLiveUri = Uri.parse(baseUri + "/im/live");
    }

    interface ImContract extends BaseContract {
    }

    public static class UrUris implements UrContract {

        public static final Uri urUri = Uri.parse(baseUri + "/ur");
        /**
         * Multi-word segments keep their underscores verbatim, giving /ur/group_by_gno_and_type.
         */
        public static final Uri groupByGnoAndTypeUri = Uri.parse(baseUri + "/ur/group_by_gno_and_type");
        public static final Uri groupBySubscriberNoUri = Uri.parse(baseUri + "/ur/group_by_subscriber_no");
        public static final Uri iusUri = Uri.parse(baseUri + "/ur/ius");
        /**
         * Two segments below /ur, giving /ur/gb/e2.
         */
        public static final Uri gbE2Uri = Uri.parse(baseUri + "/ur/gb/e2");
        public static final Uri updateSubscriberUri = Uri.parse(baseUri + "/ur/update_subscriber");
        public static final Uri updateOrInsertUri = Uri.parse(baseUri + "/ur/update_or_insert");

        static {
            Uri.parse(baseUri + "/ur/gb");
        }
    }

    interface UrContract extends BaseContract {
    }

    public static class CmUris implements CmContract {

        public static final Uri cmUri = Uri.parse(baseUri + "/cm");
        public static final Uri cmCnoUri = Uri.parse(baseUri + "/cm/cno");
    }

    interface CmContract extends BaseContract {
    }

    public static class NtfUris implements NtfContract {

        public static final Uri ntfUri = Uri.parse(baseUri + "/ntf");
        public static final Uri ntfGnoUri = Uri.parse(baseUri + "/ntf/gno");
    }

    /**
     * Extends MContract rather than BaseContract, so NtfUris is also an MContract. Any code that
     * accepts that type accepts NtfUris alongside MUris.
     */
    interface NtfContract extends MContract {
    }

    public static class CcmUris implements CcmContract {

        public static final Uri ccmUri = Uri.parse(baseUri + "/ccm");
        public static final Uri ccmCnoUri = Uri.parse(baseUri + "/ccm/cno");
    }

    /**
     * Extends CmContract, so CcmUris belongs to the same type family as CmUris.
     */
    interface CcmContract extends CmContract {
    }

    public static class PmiUris implements PmiContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/pmi");
    }

    interface PmiContract extends BaseContract {
    }


    public static class SmsgUris implements SmsgContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/smsg");
    }

    interface SmsgContract extends BaseContract {
    }

    public static class WmrmUris implements WmrmContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/wmrm");
    }

    interface WmrmContract extends BaseContract {
    }


    public static class AppUris implements AppContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/app");
    }

    interface AppContract extends BaseContract {
    }

    public static class MpUris implements MpContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/mp");
    }

    interface MpContract extends BaseContract {
    }

    public static class DmiUris implements DmiContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/dmi");
    }

    interface DmiContract extends BaseContract {
    }

    public static class MtiUris implements MtiContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/mti");
    }

    interface MtiContract extends BaseContract {
    }

    public static class LchUris implements LchContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/lch");
    }

    interface LchContract extends BaseContract {
    }

    public static class AdUris implements AdContract {
        public static final Uri contentUri = Uri.parse(baseUri + "/ad");
    }

    interface AdContract extends BaseContract {
    }

    public static class McUris implements McContract {
        static {
            Uri.parse(baseUri + "/mc");
        }

        /**
         * Unlike the other holders, this field uses an upper-case name, so callers must write
         * McUris.CONTENT_URI. mcSUri below adds an s segment under /mc.
         */
        public static final Uri CONTENT_URI = Uri.parse(baseUri + "/mc");
        public static final Uri mcSUri = Uri.parse(baseUri + "/mc/s");
    }

    /**
     * Like NtfContract, this extends MContract, so McUris shares the MContract type with MUris and
     * NtfUris.
     */
    interface McContract extends MContract {
    }

    public static class PraUris implements PraContract {
        /**
         * Not final, unlike the fields of the other holders. Any code in the process can replace
         * it, and every later reader sees the replacement.
         */
        public static Uri contentUri = Uri.parse(baseUri + "/pra");
    }

    interface PraContract extends BaseContract {
    }

    public static class PraaUris implements PraaContract {
        /**
         * Also non-final, so it can be reassigned at run time in the same way as
         * PraUris.contentUri.
         */
        public static Uri contentUri = Uri.parse(baseUri + "/praa");
    }

    interface PraaContract extends BaseContract {
    }

    public static class OnSerUris implements OnSerContract {
        /**
         * Non-final as well. Its mixed-case path stays exactly /onSer, and Uri.equals compares the
         * full string forms case-sensitively.
         */
        public static Uri contentUri = Uri.parse(baseUri + "/onSer");
    }

    interface OnSerContract extends BaseContract {
    }
}
