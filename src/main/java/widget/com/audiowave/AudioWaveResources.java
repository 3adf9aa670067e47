/*
 * Holds a fixed table of integer ids for the audio wave view, plus named indices into it, so
 * reading code can find each setting by position.
 */
package widget.com.audiowave;

public final class AudioWaveResources {
    public static final class Styleable {
        /**
         * Each index constant below must equal its entry's position here, so inserting or
         * reordering ids shifts every index.
         */
        public static final int[] AudioWaveView = new int[]{2130968576, 2130968621,
                2130968673, 2130968674, 2130968675, 2130968676,
                2130968875, 2130968912, 2130969068};
        public static final int AudioWaveView_accentColor = 0;
        public static final int AudioWaveView_animateExpansion = 1;
        public static final int AudioWaveView_chunkHeight = 2;
        public static final int AudioWaveView_chunkRadius = 3;
        public static final int AudioWaveView_chunkSpacing = 4;
        public static final int AudioWaveView_chunkWidth = 5;
        public static final int AudioWaveView_minChunkHeight = 6;
        /**
         * For example, progress = 7 selects the eighth id in the array.
         */
        public static final int AudioWaveView_progress = 7;
        public static final int AudioWaveView_waveColor = 8;
    }
}
