/*
 * Holds one plant record whose fields match the columns of the impianti table: an id, name, MAC
 * and three long time values. The id and MAC are final and fixed by the constructor. The name and
 * the three times can be changed through setters.
 */
package it.veldetix.spymobilewifi;

public class Impianto {
	
	private String nomeImpianto;
	/**
	 * Fixed at construction and read directly, since there is no getter for it.
	 */
	public final int ident;
	
	private final String macAdd;
	private long ultima_connessione;
	private long ultimo_test_funzionale;
	private long ultimo_test_autonomia;
	
	/**
	 * Parameters follow the impianti column order after _id: name, mac, ultima_connessione,
	 * ultimo_test_funzionale, ultimo_test_autonomia.
	 */
	public Impianto( int ident,String nomeImp,String macadd,long ultima_connessione,long ultimo_test_funzionale,long ultimo_test_autonomia)
	{
		this.ident=ident;
		this.nomeImpianto=nomeImp;
		this.macAdd=macadd;
		this.ultima_connessione=ultima_connessione;
		this.ultimo_test_funzionale=ultimo_test_funzionale;
		this.ultimo_test_autonomia=ultimo_test_autonomia;
	}
	
	public String getNomeImpianto()
	{
		return this.nomeImpianto;
	}
	
	public void setNomeImpianto(String nomeImp)
	{
		this.nomeImpianto=nomeImp;
	}
	
	public String getMac()
	{
		return this.macAdd;
	}
	
	public void setMac(String macAddress)
	{
	}
	
	public long getUltimaConnessione()
	{
		return this.ultima_connessione;
	}
	
	public void setUltimaConnessione(long ultimaCon)
	{
		this.ultima_connessione=ultimaCon;
	}
	
	public long getUltimoTestFunzionale()
	{
		return this.ultimo_test_funzionale;
	}
	
	public void setUltimoTestFunzionale(long UltTest)
	{
		this.ultimo_test_funzionale=UltTest;
	}
	
	public long getUltimoTestAutonomia()
	{
		return this.ultimo_test_autonomia;
	}
	
	public void setUltimoTestAutonomia(long UltTestAutonomia)
	{
		this.ultimo_test_autonomia=UltTestAutonomia;
	}
	

}
