/*
 * Declares a class whose only member is an empty main method.
 */
package telnovo.mail;

public class Xxxx  {
   
   
    public static void main(String[] args) {  
    }
}
