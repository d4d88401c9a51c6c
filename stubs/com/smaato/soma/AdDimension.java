// Stand-in for the Smaato SOMA SDK's AdDimension (com.smaato.soma), which no registry serves.
package com.smaato.soma;

public enum AdDimension {
    DEFAULT,
    MEDIUMRECTANGLE
}
