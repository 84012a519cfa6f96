package params;

/**
 * Makes the init params of the videos that a control view loads; the control views only hold one.
 */
public interface VdoParamsGenerator {
}
