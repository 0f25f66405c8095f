/*
 * Maps a fixed set of UUIDs to immutable device specifications, each holding a series number, a
 * resolution, the UUID itself and a premium flag. The static lookup is the only way to get an
 * instance. It turns the UUID into its string form, matches it against a hard-coded table in a
 * switch, and calls the private constructor with that row's values. The constructor checks every
 * value again and parses the string back into a UUID, so each instance carries the id it was
 * looked up by. Equality and hashing depend on the UUID alone, and each lookup builds a new
 * object.
 */
package bratenia.ccma.device;

import bratenia.utils.ObjectUtils;
import bratenia.utils.StringUtils2;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Immutable value type: all fields are final and set once in the constructor, and the class is
 * final, so no subclass can add state or override equality.
 */
public final class DeviceSpec
{
    /**
     * Positive series number; the table uses 1 through 11.
     */
    private final int  series;

    /**
     * Positive resolution value. Most table rows use 400 to 800 in steps of 100, while series 11
     * also has rows from 60 up to 1200.
     */
    private final int  resolution;

    /**
     * Identity of the spec; equals and hashCode read only this field.
     */
    private final UUID uuid;

    /**
     * True only in series 11 rows of the table; every other row passes false.
     */
    private final boolean premium;

    /**
     * Private, so instances come only from the lookup table. Each check throws
     * IllegalArgumentException when it fails. A table row with a zero or negative series or
     * resolution, or a blank id string, therefore fails on the first lookup of that id instead of
     * producing a bad object.
     */
    private DeviceSpec(int series, int resolution, String uuidStr, boolean premium)
    {
        Preconditions.checkArgument(series > 0);
        Preconditions.checkArgument(resolution > 0);
        // Guards the parse below; a malformed but non-blank string would still make
        // UUID.fromString throw IllegalArgumentException.
        Preconditions.checkArgument(!StringUtils2.isBlank(uuidStr));
        this.series = series;
        this.resolution = resolution;
        // The string here is always uuid.toString() from the lookup, so parsing it rebuilds a UUID
        // equal to the one the caller passed.
        this.uuid = UUID.fromString(uuidStr);
        this.premium = premium;
    }

    public int getSeries()
    {
        return series;
    }

    public int getResolution()
    {
        return resolution;
    }
    
    /**
     * Two specs are equal exactly when their UUIDs match; series, resolution and premium are not
     * compared. Because the lookup always builds the same values for the same id, this agrees with
     * comparing all fields. Distinct ids that map to the same series and resolution, such as the
     * three series 1 rows with resolution 400, are still unequal. A null argument fails the
     * instanceof test and yields false.
     */
    @Override
    public boolean equals(Object that)
    {
        if (that instanceof DeviceSpec)
            return ObjectUtils.areEqual(uuid, ((DeviceSpec) that).uuid);
        
        return false;
    }
    
    /**
     * Derived from the UUID only, which keeps it consistent with equals. Adding 13 shifts every
     * value by the same amount, so it never changes which specs collide. For example, a UUID hash
     * of 100 gives 113, and Integer.MAX_VALUE wraps to Integer.MIN_VALUE + 12.
     */
    @Override
    public int hashCode()
    {
        return uuid.hashCode()+13;
    }

    // Looks up the known spec for the given id; returns null for unknown ids.
    public static DeviceSpec fromUuid(UUID uuid)
    {
        // A null id throws NullPointerException here rather than inside toString.
        Preconditions.checkNotNull(uuid);

        // UUID.toString yields the lowercase 36-character hyphenated form, so the case labels must
        // be written in lowercase in that same layout to match; a label with uppercase letters
        // would never be reached.
        String tmp = uuid.toString();

        // Every matching case constructs a new DeviceSpec, so callers must compare results with
        // equals rather than ==.
        switch (tmp)
        {

        // Series 1 rows: three separate ids each cover the resolutions 400, 500, 600, 700 and 800.
        // That gives fifteen rows that share only five distinct series and resolution pairs.
        case "8d832048-58fa-deb3-9a1d-53f245f12d92":
        {
            return new DeviceSpec(1, 400, tmp, false);
        }
        case "1b88a7f6-2bd0-924b-f661-8b52639efa6f":
        {
            return new DeviceSpec(1, 500, tmp, false);
        }
        case "24af2d9a-4ec9-02d0-9e94-ceb6dcb02b6e":
        {
            return new DeviceSpec(1, 600, tmp, false);
        }
        case "be124b03-dabf-aa03-7a20-0ca734829f44":
        {
            return new DeviceSpec(1, 700, tmp, false);
        }
        case "44ee1a5c-b716-3878-ae1d-c17bcfd36f2a":
        {
            return new DeviceSpec(1, 800, tmp, false);
        }
        case "bc32fe96-93c8-a450-00d7-98f5950ff449":
        {
            return new DeviceSpec(1, 400, tmp, false);
        }
        case "467cb36a-545d-df01-582b-49b67efade89":
        {
            return new DeviceSpec(1, 500, tmp, false);
        }
        case "7ab60eba-be08-df81-8e8e-9adb6e625ea1":
        {
            return new DeviceSpec(1, 600, tmp, false);
        }
        case "d09bfd63-44cf-4fcc-8b63-929d97770068":
        {
            return new DeviceSpec(1, 700, tmp, false);
        }
        case "c02c6d3e-d106-a17a-848c-69e871c8366a":
        {
            return new DeviceSpec(1, 800, tmp, false);
        }
        case "01a4964d-a469-0aab-45d7-937039f289cb":
        {
            return new DeviceSpec(1, 400, tmp, false);
        }
        case "9f7f5318-c39c-7fd2-91b2-645581ea464f":
        {
            return new DeviceSpec(1, 500, tmp, false);
        }
        case "6ea9247f-4b02-4262-1b4d-40d3a0104be1":
        {
            return new DeviceSpec(1, 600, tmp, false);
        }
        case "b89199a3-d1b3-7fde-581b-6b6677515233":
        {
            return new DeviceSpec(1, 700, tmp, false);
        }
        case "9f4927dd-0887-df05-5ece-37c249b56a09":
        {
            return new DeviceSpec(1, 800, tmp, false);
        }
        // Series 2 follows the same pattern as series 1, with three ids per resolution from 400 to
        // 800.
        case "ebb73fed-69b0-b046-801b-906c96e2ca58":
        {
            return new DeviceSpec(2, 400, tmp, false);
        }
        case "c7140976-68ad-32b3-f2b6-e796da2cbc1d":
        {
            return new DeviceSpec(2, 500, tmp, false);
        }
        case "6abd77c2-86d2-172f-754b-954609c3b59e":
        {
            return new DeviceSpec(2, 600, tmp, false);
        }
        case "80686a9b-db2a-7b77-8c34-99696de3bf22":
        {
            return new DeviceSpec(2, 700, tmp, false);
        }
        case "7f868bd9-1673-c8b8-77f9-2d6a39a4c76d":
        {
            return new DeviceSpec(2, 800, tmp, false);
        }
        case "2d113127-3037-87c0-8f32-b098630e051b":
        {
            return new DeviceSpec(2, 400, tmp, false);
        }
        case "b21e0af4-852c-c1e5-d2b0-e91130947286":
        {
            return new DeviceSpec(2, 500, tmp, false);
        }
        case "7ce2dab2-a81f-7506-76db-d4f53501d012":
        {
            return new DeviceSpec(2, 600, tmp, false);
        }
        case "2298685e-06d9-feb4-3285-ee641b9f834b":
        {
            return new DeviceSpec(2, 700, tmp, false);
        }
        case "d21bc442-18d9-8c57-c61d-fa45e17b77b7":
        {
            return new DeviceSpec(2, 800, tmp, false);
        }
        case "0e542dac-9158-d559-5fe7-0166d3a8adfe":
        {
            return new DeviceSpec(2, 400, tmp, false);
        }
        case "958e5798-9af0-6a09-781e-6d0be5f604b3":
        {
            return new DeviceSpec(2, 500, tmp, false);
        }
        case "69339e1a-d68b-8251-ed7b-0b9ad23bc93d":
        {
            return new DeviceSpec(2, 600, tmp, false);
        }
        case "c0f20826-3a74-7415-15c4-62cb12c50f43":
        {
            return new DeviceSpec(2, 700, tmp, false);
        }
        case "24f6ab36-f824-9195-d0c3-aeadbfd0f6ca":
        {
            return new DeviceSpec(2, 800, tmp, false);
        }
        // Series 3 through 9 each have one id per resolution from 400 to 800, all non-premium.
        case "5f082826-ac37-1b04-f3eb-9b1c6cca2c1a":
        {
            return new DeviceSpec(3, 400, tmp, false);
        }
        case "ced89a28-4879-bad2-870f-abe29029d096":
        {
            return new DeviceSpec(3, 500, tmp, false);
        }
        case "66a12847-a505-1689-abaf-fe72f926cd12":
        {
            return new DeviceSpec(3, 600, tmp, false);
        }
        case "9b0558be-2faf-e1ba-ac5b-add5a9fee46c":
        {
            return new DeviceSpec(3, 700, tmp, false);
        }
        case "0ff54ffb-723a-c598-9628-42a3461618b9":
        {
            return new DeviceSpec(3, 800, tmp, false);
        }
        case "d2485d0c-5216-5238-57e6-93a1fdd5ebb0":
        {
            return new DeviceSpec(4, 400, tmp, false);
        }
        case "940d2ed5-7683-f301-73b9-ea98984cddde":
        {
            return new DeviceSpec(4, 500, tmp, false);
        }
        case "c069fdd7-8227-1bef-800c-66c01918c3d2":
        {
            return new DeviceSpec(4, 600, tmp, false);
        }
        case "3c9f2ca7-b860-701b-4840-043da5cd1414":
        {
            return new DeviceSpec(4, 700, tmp, false);
        }
        case "87ae0d8e-35d5-3461-d2e6-72c654bab4c0":
        {
            return new DeviceSpec(4, 800, tmp, false);
        }
        case "97192580-a28e-c72b-2686-783e9c921463":
        {
            return new DeviceSpec(5, 400, tmp, false);
        }
        case "9a5f32f9-f9db-9376-ce13-d88d58314400":
        {
            return new DeviceSpec(5, 500, tmp, false);
        }
        case "4f1a0dcd-481f-b72c-d5ea-cfaccaac86ae":
        {
            return new DeviceSpec(5, 600, tmp, false);
        }
        case "9e1db906-ef1e-c129-34bd-4587b60cb239":
        {
            return new DeviceSpec(5, 700, tmp, false);
        }
        case "93547cdd-5dae-0f58-dcc9-b11c59e23b79":
        {
            return new DeviceSpec(5, 800, tmp, false);
        }
        case "d523e99a-8309-5051-0e9c-e16f1850a106":
        {
            return new DeviceSpec(6, 400, tmp, false);
        }
        case "45004a8c-63e2-318f-5fc2-696cba723768":
        {
            return new DeviceSpec(6, 500, tmp, false);
        }
        case "61f4e049-2ce4-2e76-a4b9-f2b338f41408":
        {
            return new DeviceSpec(6, 600, tmp, false);
        }
        case "fe28d573-109d-38ac-6307-8ae876321f31":
        {
            return new DeviceSpec(6, 700, tmp, false);
        }
        case "157a8e3b-6fc3-a40d-e849-17a188db146f":
        {
            return new DeviceSpec(6, 800, tmp, false);
        }
        case "7375ea3f-f3c0-4cf5-e3d1-c916b3f9499c":
        {
            return new DeviceSpec(7, 400, tmp, false);
        }
        case "4cee320d-2b6e-3d51-0821-6e098066300e":
        {
            return new DeviceSpec(7, 500, tmp, false);
        }
        case "318006fc-c2bd-7e0d-95b0-c9ade10a0538":
        {
            return new DeviceSpec(7, 600, tmp, false);
        }
        case "0fb65530-fcce-1420-2b21-d8ca1cdf74f6":
        {
            return new DeviceSpec(7, 700, tmp, false);
        }
        case "97246036-13fd-64c7-70b0-47f0f800b53a":
        {
            return new DeviceSpec(7, 800, tmp, false);
        }
        case "78cca54a-210b-7a3f-66f1-ec3f8fce66a3":
        {
            return new DeviceSpec(8, 400, tmp, false);
        }
        case "93421ef7-fca2-5cc5-426e-7bf70555a2bd":
        {
            return new DeviceSpec(8, 500, tmp, false);
        }
        case "a32faf66-163b-9c5e-e1aa-28978e905432":
        {
            return new DeviceSpec(8, 600, tmp, false);
        }
        case "364ee0f4-e7cb-4b03-9b5a-7b907ea02d30":
        {
            return new DeviceSpec(8, 700, tmp, false);
        }
        case "30948367-4b12-7de3-57c4-199aea41e209":
        {
            return new DeviceSpec(8, 800, tmp, false);
        }
        case "e7e47c86-9042-dab8-4888-7e79ad306941":
        {
            return new DeviceSpec(9, 400, tmp, false);
        }
        case "23f56124-1aef-f230-e8c5-47f9afcdd036":
        {
            return new DeviceSpec(9, 500, tmp, false);
        }
        case "623cb035-10e3-ae00-abd9-701ae049803e":
        {
            return new DeviceSpec(9, 600, tmp, false);
        }
        case "7c0b26d4-d6f6-920e-4df4-c3d256174972":
        {
            return new DeviceSpec(9, 700, tmp, false);
        }
        case "a32ea188-eac6-f2ed-007f-da5aa46fb171":
        {
            return new DeviceSpec(9, 800, tmp, false);
        }
        // Series 10 starts at 500 and has no 400 row.
        case "7056af72-da57-026d-8361-609f6fe82cfc":
        {
            return new DeviceSpec(10, 500, tmp, false);
        }
        case "dd8c21b3-56ef-88e3-ffbb-8938e0c089bb":
        {
            return new DeviceSpec(10, 600, tmp, false);
        }
        case "a5f7f8cc-5ebe-8716-f7ec-886ef3dd7500":
        {
            return new DeviceSpec(10, 700, tmp, false);
        }
        case "912dfb12-4c41-00d0-3c17-2c05203b7ca6":
        {
            return new DeviceSpec(10, 800, tmp, false);
        }
        // Premium series 11 rows with resolutions 750, 850, 900, 950, 1000, 1100 and 1200.
        case "edc17d28-7946-8ea2-db42-3f8195433e80":
        {
            return new DeviceSpec(11, 750, tmp, true);
        }
        case "dad27268-5f5c-3d2a-3844-14f8714f540e":
        {
            return new DeviceSpec(11, 850, tmp, true);
        }
        case "0f7a9927-0c68-5f66-2702-19be66e103eb":
        {
            return new DeviceSpec(11, 900, tmp, true);
        }
        case "7ec76bc0-5098-a483-a080-27ec60167ca7":
        {
            return new DeviceSpec(11, 950, tmp, true);
        }
        case "596af9a9-8d77-708a-5972-2148e5d7de13":
        {
            return new DeviceSpec(11, 1000, tmp, true);
        }
        case "694061b7-f987-81fb-209f-402076c93609":
        {
            return new DeviceSpec(11, 1100, tmp, true);
        }
        case "4e8f6f36-217f-f807-5620-419c84289c70":
        {
            return new DeviceSpec(11, 1200, tmp, true);
        }

        // Non-premium series 11 rows repeating the 400 to 800 range of the earlier series.
        case "ac97d7d0-690e-510e-7868-bb515d918f82":
        {
            return new DeviceSpec(11, 400, tmp, false);
        }
        case "28596dfd-0707-e904-7ef9-528c206db746":
        {
            return new DeviceSpec(11, 500, tmp, false);
        }
        case "e1ae9781-3ad4-3330-d46d-58ea261e514c":
        {
            return new DeviceSpec(11, 600, tmp, false);
        }
        case "555e6525-4ee9-aff1-b39a-93b79bdb5072":
        {
            return new DeviceSpec(11, 700, tmp, false);
        }
        case "888adbbb-69af-dd01-4903-a04aaabe1704":
        {
            return new DeviceSpec(11, 800, tmp, false);
        }

        // Premium series 11 rows with resolutions below 400, from 60 to 125; they still pass the
        // positive-resolution check.
        case "1e661207-9593-ad21-321e-0a0de19fed48":
        {
            return new DeviceSpec(11, 60, tmp, true);
        }
        case "127b4f54-64be-a81a-53a8-ce5f7d742e49":
        {
            return new DeviceSpec(11, 80, tmp, true);
        }
        case "00c51623-6b5e-1610-28c6-65f5b08205a6":
        {
            return new DeviceSpec(11, 90, tmp, true);
        }
        case "5c1b28a4-8d05-1a71-087f-826731696c14":
        {
            return new DeviceSpec(11, 100, tmp, true);
        }
        case "4e0da2c6-42b5-e66a-64f5-75312b0427ca":
        {
            return new DeviceSpec(11, 125, tmp, true);
        }
        // A second non-premium series 11 id with resolution 400; by equals it is distinct from the
        // one above.
        case "464cf052-8d9c-5cd8-987d-ea6dba706eb5":
        {
            return new DeviceSpec(11, 400, tmp, false);
        }

        // Same series and resolution as the previous row but premium, so the flag can differ
        // between ids with equal series and resolution.
        case "0059cbe4-fa44-9096-3130-5ff8e192b178":
        {
            return new DeviceSpec(11, 400, tmp, true);
        }
        // The only row with resolution 300.
        case "56cbf92d-8b91-cf67-7eb3-7f01a2ae8704":
        {
            return new DeviceSpec(11, 300, tmp, false);
        }

        // Any id not in the table, including any other well-formed UUID, yields null, so callers
        // must check the result before using it.
        default:
        {
            return null;
        }

        }
    }

}
