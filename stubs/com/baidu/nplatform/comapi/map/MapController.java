// Stand-in for the Baidu navigation SDK (not the real SDK): only a field type in the app.
package com.baidu.nplatform.comapi.map;

public class MapController {
}
