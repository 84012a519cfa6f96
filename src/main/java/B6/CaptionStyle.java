package B6;

/**
 * How captions are drawn. The player takes a style but draws captions in its own way.
 */
public class CaptionStyle {
}
