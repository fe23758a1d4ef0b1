/*
 * Describes the label given to an address. A predefined Identifiant supplies a French title and
 * the name of a matching image resource, while a free label is a title set through setTitle with
 * no identifier. generateAliases lists one alias per Identifiant. Address maps the first nine
 * display titles back to identifiers when it reads JSON.
 */
package fr.aldalio.app.model.account;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressAlias implements Serializable{

	private static final long serialVersionUID = -7643896977890473347L;

	/**
	 * Name of the icon resource. It stays empty for custom, for a null identifier and for the
	 * Bitmap constructor.
	 */
	private String imageName = "";
	/**
	 * Shown label: the Identifiant display name, the text passed in, or empty for a null
	 * identifier until setTitle is called.
	 */
	private String title = "";
	private Identifiant identifiant;
	
	/**
	 * Keeps only the title. The image argument is not stored, so identifiant is null and imageName
	 * empty.
	 */
	public AddressAlias(Bitmap image, String titre) {
		this.title = titre;
	}
	
	/**
	 * Package-private. A null identifier leaves both title and image name empty. custom gets its
	 * "Choisissez votre libellé" title but no image, because it has no case of its own and reaches
	 * default.
	 */
	AddressAlias(Identifiant identifiant) {
		this.identifiant = identifiant;
		if (identifiant != null) {
			this.title = identifiant.toString();
			switch (identifiant) {
			case chezMoi:
	
	        	this.imageName = "icn_chez_moi";
	            
				break;
				
			case auBureau:
		        this.imageName = "icn_au_bureau";           
				break;
				
			case livraison:
		        this.imageName = "icn_livraison";            
				break;
				
			case facturation:
		        this.imageName = "icn_facturation";            
				break;
				
			case quartierGeneral:
           
		        this.imageName = "icn_quartier_general";            
				break;
                
            case centreDentrainement:
                    this.imageName = "icn_centre_dentrainement";
				break;
					
			case planque:
                        this.imageName = "icn_planque";
				break;
                        
			case centreDeCommandement:
                        this.imageName = "icn_centre_de_commandement";
				break;
                        
			case baseSecrete:
                        this.imageName = "icn_base_secrete";
				break;
			
			default:
				break;
			}
		}
	
	}
	
	public String getImageName (){
		return this.imageName;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public Identifiant getIdentifiant(){
		return identifiant;
	}
	
	/**
	 * Each constant carries the French label returned by toString, which becomes the alias title.
	 */
	public enum Identifiant implements Serializable{
		
		chezMoi("Chez moi"),
		auBureau("Au bureau"),
		livraison("Livraison"),
		facturation("Facturation"),
		quartierGeneral("Quartier Général"),
		centreDentrainement ("Centre d'entraînement"),
		planque("Planque"),
		centreDeCommandement("Centre de commandement"),
		baseSecrete("Base secrète"),
		custom ("Choisissez votre libellé");
		
		
		private String name = "";
		
		Identifiant(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	}
	
	/**
	 * Creates new instances on every call, one per Identifiant in declaration order, ten in all,
	 * ending with custom.
	 */
	public static ArrayList<AddressAlias> generateAliases(){
		ArrayList<AddressAlias> tab = new ArrayList<>();
		AddressAlias aliasChezMoi = new AddressAlias(AddressAlias.Identifiant.chezMoi);
		AddressAlias aliasAuBureau = new AddressAlias(AddressAlias.Identifiant.auBureau);
		AddressAlias aliasLivraison = new AddressAlias(AddressAlias.Identifiant.livraison);
		AddressAlias aliasFacturation = new AddressAlias(AddressAlias.Identifiant.facturation);
		AddressAlias aliasQuartierGeneral = new AddressAlias(AddressAlias.Identifiant.quartierGeneral);
		AddressAlias aliasCentreDentrainement = new AddressAlias(AddressAlias.Identifiant.centreDentrainement);
		AddressAlias aliasPlanque = new AddressAlias(AddressAlias.Identifiant.planque);
		AddressAlias aliasCentreDeCommandement = new AddressAlias(AddressAlias.Identifiant.centreDeCommandement);
		AddressAlias aliasBaseSecrete = new AddressAlias(AddressAlias.Identifiant.baseSecrete);
		AddressAlias aliasCustom = new AddressAlias(AddressAlias.Identifiant.custom);

		tab.add(aliasChezMoi);
		tab.add(aliasAuBureau);
		tab.add(aliasLivraison);
		tab.add(aliasFacturation);
		tab.add(aliasQuartierGeneral);
		tab.add(aliasCentreDentrainement);
		tab.add(aliasPlanque);
		tab.add(aliasCentreDeCommandement);
		tab.add(aliasBaseSecrete);
		tab.add(aliasCustom);
		
		return tab;
	}	

}
