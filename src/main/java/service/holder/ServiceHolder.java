package service.holder;

public abstract class ServiceHolder {
	 static{
		 // Reading the field makes sure Registry is initialized.
		 Registry.Provider provider = Registry.instance;
	 }

	  public static Registry getInstance(){
		  // Returns whatever the provider yields on each call.
		  return Registry.instance.get();
	  }

}
