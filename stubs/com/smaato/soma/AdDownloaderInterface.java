// Stand-in for the Smaato SOMA SDK's AdDownloaderInterface (com.smaato.soma), which no registry serves.
package com.smaato.soma;

public interface AdDownloaderInterface {
}
