package si.daldenor.net.hitrotiskanje.restserver;

public class Dokument {
	public final int id;
	public final String jezik;
	public final boolean enostavniracun;
	public final boolean upn;
	
	
	public Dokument(int id, boolean enostavniracun, String jezik, boolean upn){
		this.id = id;
		this.enostavniracun = enostavniracun;
		this.jezik = jezik;
		this.upn = upn;
	}


	public int getId() {
		return id;
	}


	public String getJezik() {
		return jezik;
	}


	public boolean isEnostavniracun() {
		return enostavniracun;
	}

	
	public boolean isUpn() {
		return upn;
	}

	
	@Override
	public String toString() {
		return "Dokument [id=" + id + ", jezik=" + jezik + ", enostavniracun=" + enostavniracun + ", upn=" + upn + "]";
	}
}
