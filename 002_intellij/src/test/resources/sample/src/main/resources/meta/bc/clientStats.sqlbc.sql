SELECT c.id          AS id,
       c.full_name   AS fullName,
       count(k.id)   AS contractCount,
       sum(k.amount) AS totalAmount
FROM client c
         LEFT JOIN contract k ON k.client_id = c.id
GROUP BY c.id, c.full_name
