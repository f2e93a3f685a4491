package pelvarix;

/**
 * The parsed video ad under the name that its users give it; VastData holds it all.
 */
public class VideoAdData extends VastData {
}
