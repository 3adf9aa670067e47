/*
 * A single Robolectric test checks that AudioWaveResources.Styleable.AudioWaveView and its index
 * constants line up for the six AudioWaveView attributes. It builds an AttributeSet from raw
 * strings, resolves it against that array with obtainStyledAttributes, and reads each value back
 * through its index constant. If the array order and a constant disagree, a read returns the wrong
 * value or the default.
 */
package widget.com.audiowave;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.brilatra.musicspeedyr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioWaveResourcesTest {

    @Test
    public void readsAudioWaveViewAttributes() {
        // The strings are parsed by each attribute's format. "#FF0000" becomes 0xFFFF0000 with
        // alpha filled in, and "3px" resolves to exactly 3 regardless of density.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.accentColor, "#FF0000")
                .addAttribute(R.attr.animateExpansion, "true")
                .addAttribute(R.attr.chunkWidth, "3px")
                .addAttribute(R.attr.minChunkHeight, "5px")
                .addAttribute(R.attr.progress, "0.25")
                .addAttribute(R.attr.waveColor, "#0000FF")
                .build();
        TypedArray a = RuntimeEnvironment.getApplication().obtainStyledAttributes(attrs,
                AudioWaveResources.Styleable.AudioWaveView);

        assertEquals(0xFFFF0000, a.getColor(AudioWaveResources.Styleable.AudioWaveView_accentColor, 0));
        assertTrue(a.getBoolean(AudioWaveResources.Styleable.AudioWaveView_animateExpansion, false));
        assertEquals(3f, a.getDimension(AudioWaveResources.Styleable.AudioWaveView_chunkWidth, 0), 0f);
        assertEquals(5f, a.getDimension(AudioWaveResources.Styleable.AudioWaveView_minChunkHeight, 0), 0f);
        assertEquals(0.25f, a.getFloat(AudioWaveResources.Styleable.AudioWaveView_progress, 0), 0f);
        assertEquals(0xFF0000FF, a.getColor(AudioWaveResources.Styleable.AudioWaveView_waveColor, 0));
        // Returns the TypedArray to the shared pool; it must not be read after this.
        a.recycle();
    }
}
