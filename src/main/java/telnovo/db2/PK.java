package telnovo.db2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a chave primária (PK) de uma entidade
 * 
 * Sintaxe. Os campos que definem os nomes precisam estar cadastrados exatamente como definido no banco. 
 *
 *@PK (columns={"Campo1","Campo2"},autoIncrement=true)
 *public class MinhaTabela extends Entity <MinhaTabela>
 *{
 * ...
 *
 */

@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.TYPE)
public @interface PK
{
    String[] columns ();                  // contains the names of the primary key columns
    
    boolean autoIncrement () default false; // indicates whether the key is auto-incremented by the database
    
    String tabela () default ""; // the name of the primary database table name
}
