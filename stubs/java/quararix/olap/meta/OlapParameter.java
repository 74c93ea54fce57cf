/* Stand-in for the BI server's OLAP parameter: an APPARAM. entry of the host content's "parameters" and its cube. */
package quararix.olap.meta;

public class OlapParameter {
	public static class Cube {
		private final String id;

		Cube(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private final Cube cube;

	public OlapParameter(String cubeId) {
		this.cube = new Cube(cubeId);
	}

	public Cube getCube() {
		return cube;
	}
}
