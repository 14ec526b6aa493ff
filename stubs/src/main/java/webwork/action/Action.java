/** Stand-in for WebWork 1's Action (API type; only the members the plug-ins call). */
package webwork.action;

public interface Action
{
    /** The action did its work. */
    String SUCCESS = "success";
    /** The action needs (more or corrected) input. */
    String INPUT = "input";
    /** The action wrote its answer itself (e.g. a redirect); no view is rendered. */
    String NONE = "none";

    /** Runs the action and returns the name of the view to render. */
    String execute() throws Exception;
}
