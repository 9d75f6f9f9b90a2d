/*
 * Groups string constants in nested interfaces, whose fields are implicitly public static final.
 * It holds click identifiers for dashboard items, a built-in keyword/reply JSON in three
 * languages, the field and entry names used to read such JSON, and a preference key. VoiceActivity
 * reads each voice-data entry through KEY_QUES and KEY_REPLY.
 */
package de.garderix.terratestapp;

public class VoiceParams {
    /**
     * Identifier strings for dashboard items. As interface constants they are inlined at compile
     * time into the code that uses them, so changing a value means recompiling those users.
     */
    public interface DASHBOARD_ITEM_CLICK {
        String  CONNECT_IMPORT = "connect_import";
        String LFG_MFG="lpg_mfg";
        String AUTO="auto";
        String ARCHIVE="archive";
        String  PROFILE = "profile";
        String SOUND="sound";
        String DATE_TIME="datetime";
        String BLE_BLC="ble_blc";
    }
    public interface Keywords {
        /**
         * One JSON object whose top-level keys join a language prefix (en, pl, gr) to a topic
         * (plate, walk, bike, road, ground, parking): six per language, eighteen in all. Each
         * value has "ques", alternative keywords separated by "|" in the form searchForKeywords
         * splits, and "reply", the answer text. For example, the lowercased command "how strong
         * for the sidewalk" contains "sidewalk" from en_walk's list. The Polish and German
         * literals hold non-ASCII letters, so the source must be compiled as UTF-8 to keep them
         * intact.
         */
        String KEYWORD_JSON = "{\n" +
                "  \"en_plate\": {\n" +
                "    \"ques\": \"bottom plate|plate\",\n" +
                "    \"reply\": \"Under a bottom plate you need Minimum 35 MN per square meter, before putting the plate\"\n" +
                "  },\n" +
                "  \"en_walk\": {\n" +
                "    \"ques\": \"pedestrian|walking|walk|run|going|sidewalk\",\n" +
                "    \"reply\": \"For a sidewalk you need Minimum 30 MN per square meter, on your last layer\"\n" +
                "  },\n" +
                "  \"en_bike\": {\n" +
                "    \"ques\": \"bicycle path|bike|biking\",\n" +
                "    \"reply\": \"Building a bicycle Path you need Minimum 40 MN per square meter, on your last layer\"\n" +
                "  },\n" +
                "  \"en_road\": {\n" +
                "    \"ques\": \"road|streets\",\n" +
                "    \"reply\": \"For streets you need Minimum 65 MN per square meter, on your last layer\"\n" +
                "  },\n" +
                "  \"en_ground\": {\n" +
                "    \"ques\": \"natural ground|underground|natural soil|naturally soil\",\n" +
                "    \"reply\": \"On natural ground you need Minimum 25 MN per square meter, before starting your job\"\n" +
                "  },\n" +
                "  \"en_parking\": {\n" +
                "    \"ques\": \"parking spot|parking\",\n" +
                "    \"reply\": \"For a parking spot only for normal cars you need Minimum 50 MN per square meter, on your last layer\"\n" +
                "  },\n" +
                "  \"pl_plate\": {\n" +
                "    \"ques\": \"płyta fundamentowa|płyta betonowa\",\n" +
                "    \"reply\": \"Minimalne wymagania płyty fundamentowej dla domu rodzinnego to 35 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  },\n" +
                "  \"pl_walk\": {\n" +
                "    \"ques\": \"ścieżka|trotuar|chodnik dla pieszych\",\n" +
                "    \"reply\": \"Minimalne wymagania dla chodników wynoszą 30 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  },\n" +
                "  \"pl_bike\": {\n" +
                "    \"ques\": \"ścieżka rowerowa\",\n" +
                "    \"reply\": \"Minimalne wymagania dla ścieżki rowerowej to 40 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  },\n" +
                "  \"pl_road\": {\n" +
                "    \"ques\": \"ulice\",\n" +
                "    \"reply\": \"Minimalne wymagania dla dróg wynoszą 65 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  },\n" +
                "  \"pl_ground\": {\n" +
                "    \"ques\": \"gleba rodzima|naturalne podłoże\",\n" +
                "    \"reply\": \"Minimalne wymagania dla gleby rodzimej to 25 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  },\n" +
                "  \"pl_parking\": {\n" +
                "    \"ques\": \"parking dla samochodów\",\n" +
                "    \"reply\": \"Minimalne wymagania dla parkingu to 50 meganewtonów na metr kwadratowy na najwyższej warstwie nośnej\"\n" +
                "  }  ,\n" +
                "  \"gr_plate\": {\n" +
                "    \"ques\": \"bodenplatte|fundamentplatte|betonplatte\",\n" +
                "    \"reply\": \"Mindestanforderung Bodenplatte für Einfamilienhaus sind 35 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  },\n" +
                "  \"gr_walk\": {\n" +
                "    \"ques\": \"fussweg|gehweg|gehsteig|fussgängerweg|bürgersteig\",\n" +
                "    \"reply\": \"Mindestanforderung Bürgersteig sind 30 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  },\n" +
                "  \"gr_bike\": {\n" +
                "    \"ques\": \"fahrradweg|radweg\",\n" +
                "    \"reply\": \"Mindestanforderung Radweg sind 40 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  },\n" +
                "  \"gr_road\": {\n" +
                "    \"ques\": \"strassen\",\n" +
                "    \"reply\": \"Mindestanforderung Strassen sind 65 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  },\n" +
                "  \"gr_ground\": {\n" +
                "    \"ques\": \"gewachsener boden|untergrund|natürlicher untergrund|gewachsener untergrund\",\n" +
                "    \"reply\": \"Mindestanforderung Gewachsener Boden sind 25 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  },\n" +
                "  \"gr_parking\": {\n" +
                "    \"ques\": \"parkplatz für pkw\",\n" +
                "    \"reply\": \"Mindestanforderung PKW-Parkplatz sind 50 Meganewton pro Quadratmeter auf der obersten Tragschicht\"\n" +
                "  }\n" +
                "}";

    }

    /**
     * Field names used inside each entry, plus top-level entry names built as language prefix, "_"
     * and topic. For each prefix, the plate, walk, bike, road, ground and parking names are
     * exactly the top-level keys of KEYWORD_JSON.
     */
    public static interface JSON_KEY_MAPPING{
        /**
         * VoiceActivity.onActivityResult reads KEY_QUES and KEY_REPLY with JSONObject.getString.
         * That call throws when an entry lacks either field, which ends the lookup in its catch.
         */
        String KEY_QUES="ques";
        String KEY_REPLY="reply";
        String EN_KEY_ATTENTION="en_attention";
        String EN_KEY_PLATE="en_plate";
        String EN_KEY_WALK="en_walk";
        String EN_KEY_BIKE="en_bike";
        String EN_KEY_ROAD="en_road";
        String EN_KEY_GROUND="en_ground";
        String EN_KEY_PARKING="en_parking";
        String EN_KEY_SUGGESTIONS="en_all_suggestions";

        String GR_KEY_ATTENTION="gr_attention";
        String GR_KEY_PLATE="gr_plate";
        String GR_KEY_WALK="gr_walk";
        String GR_KEY_BIKE="gr_bike";
        String GR_KEY_ROAD="gr_road";
        String GR_KEY_GROUND="gr_ground";
        String GR_KEY_PARKING="gr_parking";
        String GR_KEY_SUGGESTIONS="gr_all_suggestions";

        String PL_KEY_ATTENTION="pl_attention";
        String PL_KEY_PLATE="pl_plate";
        String PL_KEY_WALK="pl_walk";
        String PL_KEY_BIKE="pl_bike";
        String PL_KEY_ROAD="pl_road";
        String PL_KEY_GROUND="pl_ground";
        String PL_KEY_PARKING="pl_parking";
        String PL_KEY_SUGGESTIONS="pl_all_suggestions";
    }
    /**
     * Name of a stored preference. Like every field here, it is a compile-time constant shared by
     * whatever reads or writes that preference.
     */
    public interface PrefsKeys {
        String WARNING_STATUS = "warning_status";
    }

}
