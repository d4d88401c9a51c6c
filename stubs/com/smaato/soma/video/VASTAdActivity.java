// Stand-in for the Smaato SOMA SDK's VASTAdActivity (com.smaato.soma.video), which no registry serves: the full-screen activity a video ad plays in, here with no video.
package com.smaato.soma.video;

import standin.FullScreenAdActivity;

public class VASTAdActivity extends FullScreenAdActivity {
}
