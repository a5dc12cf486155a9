// Stand-in for the maker's Google Login credentials of the HTTPClient library: sends the stored login token as the Authorization header.
package HTTPClient;

public class GoogleAuthorizationInfo extends AuthorizationInfo {

	private final String file;

	public GoogleAuthorizationInfo(String host, int port, String scheme, String realm, String context, String file) {
		super(host, port, scheme, realm, (String) null);
		this.file = file;
	}

	/** The path the credentials were made for. */
	public String getFile() {
		return file;
	}

	/** The login token set with setExtraInfo, such as "GoogleLogin auth=...", else the usual header value. */
	@Override
	public String toString() {
		return getExtraInfo() != null ? getExtraInfo().toString() : super.toString();
	}
}
