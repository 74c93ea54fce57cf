/* Stand-in for the BI server's IModule: the marker of a module the framework loads. */
package quararix.framework;

public interface IModule {
}
