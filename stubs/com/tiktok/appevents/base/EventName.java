// Stand-in for the TikTok business SDK's standard event names, which no registry here serves.
package com.tiktok.appevents.base;

public enum EventName {
    IN_APP_AD_IMPR
}
