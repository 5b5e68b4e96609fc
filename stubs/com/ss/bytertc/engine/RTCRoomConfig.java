/* Stand-in for the RTC SDK's room config: the profile and the four publish/subscribe flags. */
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.ChannelProfile;

public class RTCRoomConfig {

    public RTCRoomConfig(ChannelProfile profile, boolean isAutoPublish, boolean isPublishVideo,
                         boolean isAutoSubscribeAudio, boolean isAutoSubscribeVideo) {
    }
}
