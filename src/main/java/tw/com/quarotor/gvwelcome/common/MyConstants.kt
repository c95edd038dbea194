/*
 * Shared constants: card counts from one to three, a 300 limit for the longer side, and the two
 * layout names.
 */
package tw.com.quarotor.gvwelcome.common

class MyConstants {
    companion object {
        const val MAX_SHOW_CARD_NUMBER = 3
        const val MEDIAN_SHOW_CARD_NUMBER = 2
        const val MIN_SHOW_CARD_NUMBER = 1

        const val MAX_LENGTH_OF_LONGER_SIDE = 300

        const val LAYOUT_PORTRAIT = "Portrait"
        const val LAYOUT_LANDSCAPE = "Landscape"

        /**
         * Five font sizes in sp, rising by 4 from 16 to 32.
         */
        const val FONT_SIZE_LEVEL1_SP = 16f
        const val FONT_SIZE_LEVEL2_SP = 20f
        const val FONT_SIZE_LEVEL3_SP = 24f
        const val FONT_SIZE_LEVEL4_SP = 28f
        const val FONT_SIZE_LEVEL5_SP = 32f
    }
}
