/* Stand-in for the BI server's user manager interface. */
package quararix.usermanager;

public interface IUserManagerModule {
	Group getDefaultDepartment(String userId);
}
