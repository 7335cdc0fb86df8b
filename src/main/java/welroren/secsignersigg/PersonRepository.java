/*
 * Binds the generic BaseDao data access to Person records by handing it a new empty Person from
 * newEntity.
 */
package welroren.secsignersigg;

import welroren.user.bo.Person;

/**
 * DAO for Person.
 */
public class PersonRepository extends BaseDao<Person>
{
	public PersonRepository(RequestContext requestContext, DbContext dbContext)
	{
		super(requestContext, dbContext);
	}

	@Override
	protected Person newEntity()
	{
		return new Person();
	}
}
