package si.daldenor.net.hitrotiskanje.restserver;

public class Nalepka {
	public final int id;
	public final String model;
	public final int nalepkaId;
	public final int kolicina;
	public final String dodatnoPolje;
	
	
	public Nalepka(int id, String model, int nalepkaId, int kolicina, String dodatnoPolje){
		this.id = id;
		this.model = model;
		this.nalepkaId = nalepkaId;
		this.kolicina = kolicina;
		this.dodatnoPolje = dodatnoPolje;
	}


	public int getId() {
		return id;
	}


	public String getModel() {
		return model;
	}


	public int getNalepkaId() {
		return nalepkaId;
	}


	public int getKolicina() {
		return kolicina;
	}


	public String getDodatnoPolje() {
		return dodatnoPolje;
	}


	@Override
	public String toString() {
		return "Nalepka [id=" + id + ", model=" + model + ", nalepkaId=" + nalepkaId + ", kolicina=" + kolicina + ", dodatnoPolje=" + dodatnoPolje + "]";
	}
}
