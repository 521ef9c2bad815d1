/*
 * Callback that receives an updated radar result entity.
 */
package com.welvivel.citylove.find.radar.listener;

import com.welvivel.citylove.find.radar.entity.RadarBackEntity;

public interface UpdateRadarListener {

    void onUpdateRadarList(RadarBackEntity radarBackEntity);

}
