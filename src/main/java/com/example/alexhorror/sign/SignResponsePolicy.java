/*
 * Picks the text and kind of a horror sign from fixed phrase lists. It matches substrings of a
 * chat message and looks at flags about the player's situation. generateChatFallback runs a
 * cascade of helpers in a fixed order: empty, opening, contextual, keyword, then default. Each
 * helper returns null to hand control to the next one, and the last always produces a line.
 * chooseDirectorAwareSignType maps a focus string, a stage and location flags to a
 * SignController.SignType. buildCaveWarningFallback makes the cave text that callers then pass to
 * eventFallback and repeatedSignAlternatives. The class holds no state, and all randomness comes
 * from the caller's Random through the two pick overloads.
 */
package com.example.alexhorror.sign;

import java.util.Random;

/**
 * Static-only holder; every method takes its Random as a parameter, so callers control seeding and
 * repeatability.
 */
final class SignResponsePolicy {

    /**
     * Private constructor so the class is never instantiated.
     */
    private SignResponsePolicy() {}

    /**
     * The word matching reads lower, while the emptiness and length checks read message; when
     * message is non-empty, lower must be non-null or contains throws NullPointerException.
     */
    static String generateChatFallback(String message, String lower, boolean spikeAllowed,
                                       String mentionedName, boolean threatPrompt, Random random) {
        // Null or empty messages return here before lower is read, so lower may be null in this
        // case.
        if (message == null || message.isEmpty()) {
            return emptyChatFallback(random);
        }

        // The order of stages decides which reply wins: "where are you, it's dark in the mine"
        // matches both the opening and contextual rules, but the opening rule returns first.
        String explicitChatResponse = openingChatFallback(lower, spikeAllowed, mentionedName, threatPrompt, random);
        if (explicitChatResponse != null) {
            return explicitChatResponse;
        }

        String contextualChatResponse = contextualChatFallback(lower, random);
        if (contextualChatResponse != null) {
            return contextualChatResponse;
        }

        String keywordChatResponse = keywordChatFallback(lower, random);
        if (keywordChatResponse != null) {
            return keywordChatResponse;
        }

        // Reached only when every earlier stage returned null; defaultChatFallback never returns
        // null, so neither does this method.
        return defaultChatFallback(message, random);
    }

    private static String emptyChatFallback(Random random) {
        return pick(random,
                "I know you're there",
                "Silence won't save you",
                "I'm still watching"
        );
    }

    private static String openingChatFallback(String lower, boolean spikeAllowed,
                                              String mentionedName, boolean threatPrompt, Random random) {
        // Substring test, so "you ok" also covers "you okay?" and "are you ok", and it is checked
        // before "where are you".
        if (lower.contains("are you okay") || lower.contains("you ok")) {
            return areYouOkayFallback(spikeAllowed, random);
        }
        if (lower.contains("where are you")) {
            return whereAreYouFallback(spikeAllowed, mentionedName, random);
        }
        // Threat lines need both flags; with either flag false this returns null and the
        // contextual rules get their turn.
        if (spikeAllowed && threatPrompt) {
            return pick(random,
                    "Run. He found your trail.",
                    "Turn back. He is close.",
                    "Don't stop now.",
                    "He will tear you limb from limb.",
                    "If he hears you, you're done."
            );
        }
        return null;
    }

    /**
     * spikeAllowed switches between the tenser set and the milder set; each set has three lines
     * with equal odds.
     */
    private static String areYouOkayFallback(boolean spikeAllowed, Random random) {
        if (spikeAllowed) {
            return pick(random,
                    "Ask if he is okay.",
                    "You're asking the wrong one.",
                    "Keep your voice down."
            );
        }
        return pick(random,
                "You should ask him.",
                "Do I sound okay?",
                "Wrong question."
        );
    }

    private static String whereAreYouFallback(boolean spikeAllowed, String mentionedName, Random random) {
        // A non-null mentionedName is put verbatim into all three templates, which takes priority
        // over the spikeAllowed choice.
        if (mentionedName != null) {
            return pick(random,
                    mentionedName + " isn't here.",
                    "You won't find " + mentionedName + ".",
                    mentionedName + " already left."
            );
        }
        // Without a name, spikeAllowed selects the set that sounds closer; either branch returns a
        // non-null line.
        return spikeAllowed
                ? pick(random,
                "Closer than your light.",
                "Behind the next turn.",
                "Too close already."
        )
                : pick(random,
                "Closer than you think.",
                "Near enough.",
                "Keep walking."
        );
    }

    /**
     * Every rule here needs a word from each of two groups, so these pairings beat the single-word
     * rules in keywordChatFallback.
     */
    private static String contextualChatFallback(String lower, Random random) {
        // Substring matching widens each word: "cav" covers "cave" and "cavern", and "mine" also
        // matches "mined". For example, "mined all night in the dark" satisfies this first rule.
        if ((lower.contains("mine") || lower.contains("mining") || lower.contains("cav"))
                && (lower.contains("scared") || lower.contains("dark") || lower.contains("deep"))) {
            return pick(random,
                    "The darkness down there knows your name",
                    "Something ancient sleeps in those depths",
                    "You feel it too, don't you?"
            );
        }
        if ((lower.contains("build") || lower.contains("building"))
                && (lower.contains("home") || lower.contains("house") || lower.contains("base"))) {
            return pick(random,
                    "Every wall has eyes now",
                    "I helped you place those blocks",
                    "It will never be safe"
            );
        }
        // Reached only if the mine rule failed, so "dark and scared" without a mining word lands
        // here.
        if ((lower.contains("night") || lower.contains("dark"))
                && (lower.contains("scared") || lower.contains("afraid") || lower.contains("hear"))) {
            return pick(random,
                    "The sun won't come back this time",
                    "Those sounds aren't from mobs",
                    "Something walks when you sleep"
            );
        }
        // Needs an acquiring word plus a gem or ore word, e.g. "got an emerald" yields one of the
        // three memory lines.
        if ((lower.contains("found") || lower.contains("found") || lower.contains("got"))
                && (lower.contains("diamond") || lower.contains("emerald") || lower.contains("ore"))) {
            return pick(random,
                    "I was there when you found it",
                    "It called to me first",
                    "That stone remembers who died for it"
            );
        }
        // "friend" alone is enough; otherwise both "play" and "with" must appear somewhere in the
        // text.
        if (lower.contains("friend") || (lower.contains("play") && lower.contains("with"))) {
            return pick(random,
                    "You're not playing with who you think",
                    "I've been here the whole time",
                    "Count how many of you there really are"
            );
        }
        // "die" also matches "died" and "dies", so most death talk that passed the earlier rules
        // ends here.
        if (lower.contains("die") || lower.contains("death") || lower.contains("kill")) {
            return pick(random,
                    "Not your first time, is it?",
                    "I remember each one",
                    "The respawn won't work forever"
            );
        }
        // Null lets generateChatFallback try the single-keyword rules next.
        return null;
    }

    /**
     * The first matching branch wins, so the order of checks sets priority. "help me find my base"
     * hits the home branch before the help branch.
     */
    private static String keywordChatFallback(String lower, Random random) {
        if (lower.contains("cav") || lower.contains("mine") || lower.contains("mining")) {
            return miningChatFallback(lower, random);
        }
        if (lower.contains("home") || lower.contains("house") || lower.contains("base")) {
            return homeChatFallback(lower, random);
        }
        if (lower.contains("help")) {
            return pick(random,
                    "No one can help you",
                    "They can't hear you scream",
                    "I'm the only one listening",
                    "Help doesn't exist here"
            );
        }
        if (lower.contains("?")) {
            return questionChatFallback(lower, random);
        }
        if (lower.contains("sleep") || lower.contains("bed")) {
            return pick(random,
                    "Don't close your eyes",
                    "I'll be there when you wake",
                    "Sleep is when I'm closest",
                    "You can't skip this night"
            );
        }
        // Only reached when none of the mine, home or help words and no "?" are present;
        // resourceChatFallback then splits on seeking versus owning.
        if (lower.contains("diamond") || lower.contains("gold") || lower.contains("ore")
                || lower.contains("emerald") || lower.contains("ancient")) {
            return resourceChatFallback(lower, random);
        }
        if (lower.contains("scared") || lower.contains("afraid") || lower.contains("fear")
                || lower.contains("creepy") || lower.contains("weird")) {
            return pick(random,
                    "You should be",
                    "Fear is all you have left",
                    "It knows you're afraid",
                    "Good. Be afraid."
            );
        }
        // matches() must cover the whole string, hence the leading and trailing ".*"; \b\d+\b
        // needs a standalone number, so "coords 120 64" qualifies but "x120" alone does not.
        if (lower.matches(".*\\b\\d+\\b.*") && (lower.contains("coord") || lower.contains("location"))) {
            return pick(random,
                    "I have your coordinates",
                    "Distance means nothing here",
                    "I'm already there"
            );
        }
        if (lower.contains("explor") || lower.contains("travel") || lower.contains("going to")) {
            return pick(random,
                    "I'll meet you there",
                    "You've been there before",
                    "Turn back while you can"
            );
        }
        // Checked late, so "made" or "craft" only land here after all the earlier topic words are
        // ruled out.
        if (lower.contains("craft") || lower.contains("build") || lower.contains("made")) {
            return pick(random,
                    "I watched you make that",
                    "Your tools won't work on me",
                    "Building won't keep me out"
            );
        }
        // "day" also matches "today" and "someday", and "time" matches "sometimes", so this branch
        // catches many loose phrases.
        if (lower.contains("day") || lower.contains("night") || lower.contains("time")) {
            return pick(random,
                    "Time doesn't work here anymore",
                    "The clock is lying",
                    "It's always night somewhere"
            );
        }
        if (lower.contains("hear") || lower.contains("sound") || lower.contains("noise")) {
            return pick(random,
                    "That wasn't the wind",
                    "I made that sound for you",
                    "Listen closer next time"
            );
        }
        // "see" also matches "seen", and "look" matches "looking", which widens this branch.
        if (lower.contains("see") || lower.contains("saw") || lower.contains("look")) {
            return pick(random,
                    "I see you too",
                    "It saw you first",
                    "You weren't supposed to see that"
            );
        }
        if (lower.contains("alone") || lower.contains("nobody") || lower.contains("solo")) {
            return pick(random,
                    "You're not alone",
                    "Count the shadows again",
                    "You were never alone"
            );
        }
        // Null sends generateChatFallback on to the length-based default.
        return null;
    }

    private static String miningChatFallback(String lower, Random random) {
        if (lower.contains("going") || lower.contains("gonna") || lower.contains("will")
                || lower.contains("planning") || lower.contains("bout to") || lower.contains("about to")) {
            return pick(random,
                    "Be careful down there",
                    "Don't go too deep",
                    "The caves are waiting for you",
                    "You won't come back the same",
                    "Something is already there"
            );
        }
        if (lower.contains("was") || lower.contains("went") || lower.contains("came back")
                || lower.contains("got back") || lower.contains("returned")) {
            return pick(random,
                    "Something followed you back up",
                    "You dug too deep last time",
                    "Did you see it down there?",
                    "You brought something with you"
            );
        }
        return pick(random,
                "The caves remember you",
                "There are tunnels you didn't make",
                "The ore veins lead somewhere",
                "It's darker than it should be"
        );
    }

    /**
     * Reached only when a home, house or base word is present; words about plans select the
     * building set, and anything else gets the intrusion set.
     */
    private static String homeChatFallback(String lower, Random random) {
        if (lower.contains("build") || lower.contains("making") || lower.contains("gonna make")
                || lower.contains("will build") || lower.contains("planning")) {
            return pick(random,
                    "It will never be safe",
                    "I'll help you build it",
                    "Every wall will have eyes",
                    "Don't bother with locks"
            );
        }
        return pick(random,
                "I know where you live",
                "Your coordinates are written down",
                "I've been in your chests",
                "The bed isn't yours anymore",
                "I moved something while you were gone"
        );
    }

    /**
     * startsWith tests the very start of lower, so "so why?" or a leading space skips the
     * why/who/what rules and gets the generic answer set.
     */
    private static String questionChatFallback(String lower, Random random) {
        if (lower.startsWith("why")) {
            return pick(random,
                    "You already know why",
                    "Because you deserve this",
                    "Ask yourself that"
            );
        }
        if (lower.startsWith("who")) {
            return pick(random,
                    "Someone you used to know",
                    "Does it matter?"
            );
        }
        // "where are you" was already caught by the opening rules, so this covers other forms such
        // as "where is it?".
        if (lower.startsWith("what") || lower.startsWith("where")) {
            return pick(random,
                    "You shouldn't ask questions",
                    "The answer won't help you",
                    "Ignorance was safer"
            );
        }
        return pick(random,
                "I have the answer",
                "You already know",
                "The question is the answer"
        );
    }

    private static String resourceChatFallback(String lower, Random random) {
        if (lower.contains("looking for") || lower.contains("need") || lower.contains("want")
                || lower.contains("searching") || (lower.contains("find") && !lower.contains("found"))) {
            return pick(random,
                    "You won't find what you're looking for",
                    "It will cost more than you think",
                    "The earth guards its treasures",
                    "Something else wants it too"
            );
        }
        // Owning words give the possession set; resource text with neither kind of word falls to
        // the two-line fallback.
        if (lower.contains("found") || lower.contains("got") || lower.contains("have") || lower.contains("mined")) {
            return pick(random,
                    "It belongs to him now",
                    "Those aren't yours to take",
                    "I was there when you found it",
                    "I saw you take it"
            );
        }
        return pick(random,
                "The earth wants them back",
                "Nothing here is free"
        );
    }

    private static String defaultChatFallback(String message, Random random) {
        if (message.length() > 50) {
            return pick(random,
                    "I read every word",
                    "Too late to explain",
                    "Words won't change anything"
            );
        }
        if (message.length() < 10) {
            return pick(random,
                    "Speak up",
                    "I'm listening",
                    "Go on"
            );
        }
        return pick(random,
                "Your path already narrowed",
                "Something moved behind you",
                "You left a trail here",
                "Your light is not enough",
                "You are late to this",
                "You were noticed first",
                "The exit feels farther",
                "Keep your back covered",
                "Someone tracks your steps",
                "This place remembers you"
        );
    }

    /**
     * listeningPath beats every other input; then the focus words are tested in order cave/mining,
     * house, explore, social, and then the location flags.
     */
    static SignController.SignType chooseDirectorAwareSignType(String focus, int stage,
                                                               boolean surfaceStabilized, boolean inCave,
                                                               boolean listeningPath, Random random) {
        if (listeningPath) {
            return SignController.SignType.CHAT_RESPONSE;
        }
        // A null focus becomes empty, so the contains checks are safe and an empty focus falls
        // through to the location-based pools.
        String directorFocus = focus == null ? "" : focus;
        if (directorFocus.contains("cave") || directorFocus.contains("mining")) {
            // At stage 2 or higher the cave pool swaps WATCHING for TURN_AROUND; stage 1 gets the
            // milder three.
            if (stage >= 2) {
                return pick(random,
                        SignController.SignType.CAVE_WARNING,
                        SignController.SignType.CHAT_RESPONSE,
                        SignController.SignType.TURN_AROUND
                );
            }
            return pick(random,
                    SignController.SignType.CHAT_RESPONSE,
                    SignController.SignType.WATCHING,
                    SignController.SignType.CAVE_WARNING
            );
        }
        if (directorFocus.contains("house")) {
            return pick(random,
                    SignController.SignType.WATCHING,
                    SignController.SignType.FOURTH_WALL,
                    SignController.SignType.IDENTITY_CRISIS,
                    SignController.SignType.CHAT_RESPONSE
            );
        }
        if (directorFocus.contains("explore")) {
            return pick(random,
                    SignController.SignType.LOCATION_AWARE,
                    SignController.SignType.WATCHING,
                    SignController.SignType.CHAT_RESPONSE,
                    SignController.SignType.FOURTH_WALL
            );
        }
        if (directorFocus.contains("social")) {
            return pick(random,
                    SignController.SignType.IDENTITY_CRISIS,
                    SignController.SignType.CHAT_RESPONSE,
                    SignController.SignType.WATCHING
            );
        }
        // A stabilized surface outside a cave drops the harsher types from the pool; each of the
        // six left has a 1/6 chance.
        if (surfaceStabilized && !inCave) {
            return pick(random,
                    SignController.SignType.CHAT_RESPONSE,
                    SignController.SignType.WATCHING,
                    SignController.SignType.FOURTH_WALL,
                    SignController.SignType.IDENTITY_CRISIS,
                    SignController.SignType.LOCATION_AWARE,
                    SignController.SignType.TURN_AROUND
            );
        }
        // The widest pool has eleven types with equal odds; CAVE_WARNING is in neither of the two
        // pools without a focus.
        return pick(random,
                SignController.SignType.CHAT_RESPONSE,
                SignController.SignType.WATCHING,
                SignController.SignType.FOURTH_WALL,
                SignController.SignType.IDENTITY_CRISIS,
                SignController.SignType.TURN_AROUND,
                SignController.SignType.LOOK_BEHIND_YOU,
                SignController.SignType.FAKE_DEATH,
                SignController.SignType.HELP_REQUEST,
                SignController.SignType.LOCATION_AWARE,
                SignController.SignType.CRAFTING_AWARE,
                SignController.SignType.INVENTORY_AWARE
        );
    }

    /**
     * Nested thresholds tighten step by step, and the first one a value breaks sets the intensity.
     * For example, depthDelta 15, stage 2, caveMinutes 5 passes the outer test (15 < 20) but fails
     * the inner one (15 >= 12), which gives "Don't go deeper" or one of its siblings.
     */
    static String buildCaveWarningFallback(boolean caveLike, boolean surfaceStabilized, boolean deepeningReason,
                                           int depthDelta, int stage, long caveMinutes,
                                           long miningMinutes, Random random) {
        if (caveLike) {
            if (depthDelta < 20 && stage < 4 && caveMinutes < 12L) {
                if (depthDelta < 12 && stage < 3 && caveMinutes < 7L && miningMinutes < 8L) {
                    // The mildest set needs stage below 2, under 3 cave minutes and no deepening
                    // reason; e.g. depthDelta 5, stage 1, caveMinutes 2, miningMinutes 1,
                    // deepeningReason false.
                    if (stage < 2 && caveMinutes < 3L && !deepeningReason) {
                        return pick(random,
                                "Something waits below",
                                "The cave noticed you",
                                "Keep the exit in sight"
                        );
                    }
                    return pick(random,
                            "Something follows below",
                            "The dark heard your steps",
                            "This cave knows your name"
                    );
                }
                return pick(random,
                        "Don't go deeper",
                        "Your way back is fading",
                        "The tunnel wants you lost"
                );
            }
            // Any of depthDelta >= 20, stage >= 4 or caveMinutes >= 12 goes straight to the
            // strongest lines.
            return pick(random,
                    "Turn back now",
                    "You're too deep now",
                    "Leave while you can"
            );
        }
        // Outside caves, surfaceStabilized picks the escape lines and everything else gets the
        // generic cave warnings.
        if (surfaceStabilized) {
            return pick(random,
                    "You made it out",
                    "The surface feels different",
                    "It still remembers"
            );
        }
        return pick(random,
                "The caves remember you",
                "Don't go down there",
                "Something waits below"
        );
    }

    /**
     * Deterministic text per type; only CAVE_WARNING depends on the caller, who passes a string
     * that is returned unchanged. LOCATION_AWARE formats coordinates, e.g. x=120, z=-45 gives
     * "X:120 Z:-45"; a null type throws NullPointerException in the switch.
     */
    static String eventFallback(SignController.SignType type, String playerName, int x, int z,
                                boolean hasDiamond, String caveWarningFallback) {
        switch (type) {
            case WATCHING:
                return "I can see you";
            case FOURTH_WALL:
                return "This isn't a game";
            case TURN_AROUND:
                return "Turn around";
            case CAVE_WARNING:
                return caveWarningFallback;
            case IDENTITY_CRISIS:
                return playerName + " isn't real";
            case LOOK_BEHIND_YOU:
                return "Look behind you";
            case INVENTORY_AWARE:
                return hasDiamond ? "It belongs to him" : "You have nothing";
            case FAKE_DEATH:
                return playerName + " died here";
            case HELP_REQUEST:
                return "Help me " + playerName;
            case LOCATION_AWARE:
                return String.format("X:%d Z:%d", x, z);
            case CRAFTING_AWARE:
                return "You'll need more";
        }
        // Types with no case, including CHAT_RESPONSE, return null, so callers need another text
        // source for them.
        return null;
    }

    /**
     * Only four types have alternatives; any other type gets an empty array rather than null.
     */
    static String[] repeatedSignAlternatives(SignController.SignType type, String caveWarningFallback) {
        switch (type) {
            case WATCHING:
                return new String[]{"I can see you", "Still watching", "You are visible"};
            case FOURTH_WALL:
                return new String[]{"This isn't a game", "Something is wrong", "You feel it too"};
            case TURN_AROUND:
                return new String[]{"Turn around", "Behind you", "You missed it"};
            case CAVE_WARNING:
                // The caller's cave text comes first and may repeat one of the fixed lines after
                // it.
                return new String[]{caveWarningFallback, "Turn back now", "Don't go deeper", "Your way back is fading", "The tunnel wants you lost"};
        }
        return new String[0];
    }

    /**
     * Uniform choice via nextInt(length); an empty options array would make nextInt throw
     * IllegalArgumentException, and each call site passes at least two options.
     */
    private static SignController.SignType pick(Random random, SignController.SignType... options) {
        return options[random.nextInt(options.length)];
    }

    /**
     * Same uniform choice for strings; the returned element is whichever literal or built string
     * the caller passed.
     */
    private static String pick(Random random, String... options) {
        return options[random.nextInt(options.length)];
    }
}
