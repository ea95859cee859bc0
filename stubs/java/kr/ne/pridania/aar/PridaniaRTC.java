package kr.ne.pridania.aar;

/**
 * Stand-in for the maker's VoIP engine library (an AAR that no registry serves). The engine is a
 * device part and is not rebuilt; only the call type the app passes to it is kept.
 */
public class PridaniaRTC {
    public enum RTCType {
        AUDIO
    }
}
