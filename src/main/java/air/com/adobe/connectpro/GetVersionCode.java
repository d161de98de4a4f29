/*
 * Prints a fixed version string to standard output when run.
 */
package air.com.adobe.connectpro;

public class GetVersionCode 
{
	public static void main(String[] args) 
    {
		System.out.println( "2.6.8" );
    }
}
