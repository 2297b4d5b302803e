/*
 * Immutable pair of a numeric id and a description; toString returns only the description.
 */
package si.daldenor.net.hitrotiskanje;

public class Item {
	
	private final int id;
	private final String description;
	
	public Item(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
